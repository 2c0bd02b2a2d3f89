/*
 * Result for an item in the other columns, carrying its kind, number, name, calBlock and an error
 * flag. The kind is fixed at construction; everything else is set later. The class comment ties
 * the error to basic data that was modified or deleted.
 */
package kd.swc.hsas.common.dto.calitem;

/**
 * 其他栏目（薪酬基础数据、特殊项目）的结果；基础数据已被修改或删除时为错误
 */
public class OtherItemResultDTO extends BaseItemResultDTO {
    /**
     * Final and given only through the constructor, so a result never changes its kind.
     */
    private final OtherItemEnum itemEnum;
    private String itemNumber;
    private String itemName;
    private String calBlock;
    /**
     * Primitive, so it is false until setError(true) is called.
     */
    private boolean error;

    public OtherItemResultDTO(OtherItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public OtherItemEnum getItemEnum() {
        return itemEnum;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * 其他栏目的类型
     */
    public enum OtherItemEnum {
        /**
         * BC carries code "1" and SP carries code "2"; getCode returns that string.
         */
        BC("1"), SP("2");

        private final String code;

        OtherItemEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
