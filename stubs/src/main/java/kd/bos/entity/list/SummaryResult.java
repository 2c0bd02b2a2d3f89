// Stand-in for the platform's list summary of one field.
package kd.bos.entity.list;

public class SummaryResult {
    private String fieldName;
    private Object value;

    public SummaryResult(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
