// Replacement for the shared payroll library's column of a report display scheme: a field, its children and custom values.
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RptDisplayColumnEntity {
    private String fieldValue;
    private String fieldName;
    private List<RptDisplayColumnEntity> children = new ArrayList<>();
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<RptDisplayColumnEntity> getChildren() {
        return children;
    }

    public void setChildren(List<RptDisplayColumnEntity> children) {
        this.children = children;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParamValue(String key) {
        return customParams.get(key);
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
