// Stand-in for the platform's summary of a decimal field in lists.
package kd.bos.entity;

public class SummaryToField {
    private String fieldId;
    private String fieldKey;
    private String fieldName;
    private int sumType;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setSumType(int sumType) {
        this.sumType = sumType;
    }
}
