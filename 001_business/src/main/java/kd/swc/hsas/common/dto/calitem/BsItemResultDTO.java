/*
 * Business-data item result that adds a calBlock string to the base result; calBlock stays null
 * until set.
 */
package kd.swc.hsas.common.dto.calitem;

/**
 * 业务数据项目结果
 */
public class BsItemResultDTO extends BaseItemResultDTO {
    private String calBlock;

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }
}
