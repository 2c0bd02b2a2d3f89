/*
 * Holds one detail-field setting of a bank offer template: the field name, where its value comes
 * from, the selected value, its length, the fixWay and fixContent settings, whether empty is
 * allowed and whether thousand separators show. Every value arrives through the constructor except
 * the maximum length, which is set afterwards through its setter.
 */
package kd.swc.hsas.common.dto;

/**
 * 报盘模板的一行明细字段设置
 */
public class BankOfferExportFiledDTO {
    private String fieldName;
    private String fieldSource;
    private String fieldValue;
    private String fieldSelect;
    private int fieldLength;
    private String fixWay;
    private String fixContent;
    /**
     * Boxed, so it can be null as well as true or false; getNull returns it unchanged, and
     * unboxing a null here throws NullPointerException.
     */
    private Boolean isNull;
    /**
     * Boxed like isNull, so check for null before using it in a condition.
     */
    private Boolean showThousandth;
    /**
     * Not taken by the constructor, so it reads as 0 until setFieldMaxLength is called; it is the
     * only field that can change after construction.
     */
    private int fieldMaxLength;

    public BankOfferExportFiledDTO(String fieldName, String fieldSource, String fieldValue, String fieldSelect,
        int fieldLength, String fixWay, String fixContent, Boolean isNull, Boolean showThousandth) {
        this.fieldName = fieldName;
        this.fieldSource = fieldSource;
        this.fieldValue = fieldValue;
        this.fieldSelect = fieldSelect;
        this.fieldLength = fieldLength;
        this.fixWay = fixWay;
        this.fixContent = fixContent;
        this.isNull = isNull;
        this.showThousandth = showThousandth;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldSource() {
        return fieldSource;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldSelect() {
        return fieldSelect;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public String getFixWay() {
        return fixWay;
    }

    public String getFixContent() {
        return fixContent;
    }

    public Boolean getNull() {
        return isNull;
    }

    public Boolean getShowThousandth() {
        return showThousandth;
    }

    public int getFieldMaxLength() {
        return fieldMaxLength;
    }

    public void setFieldMaxLength(int fieldMaxLength) {
        this.fieldMaxLength = fieldMaxLength;
    }
}
