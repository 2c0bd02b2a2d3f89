// Stand-in for the HR rule engine's result: a result parameter, its value and the filters of its choices.
package kd.bos.ext.hr.ruleengine.infos;

public class ResultInfo {
    private String param;
    private String paramName;
    private Object value;
    private String valueName;
    private String filters;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }
}
