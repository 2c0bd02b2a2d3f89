// Stand-in for the platform's field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }

    private boolean dbIgnore;
    private Object defValue;
    private String alias;
    private boolean zeroShow;
    private boolean enableNull;
    private String controlPropName;

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /** A nullable field starts empty. */
    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
        if (enableNull) {
            setDefaultValue(null);
        }
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    private boolean sysField;

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
