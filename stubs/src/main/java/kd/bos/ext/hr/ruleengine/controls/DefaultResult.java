// Stand-in for the HR rule engine's default result control.
package kd.bos.ext.hr.ruleengine.controls;

public class DefaultResult extends RuleControl {
    /** The value, shown on the client at once. */
    public void setValueAndUpdateControl(String value) {
        setValue(value);
    }
}
