/*
 * Mutable holder passed to extensions before an approval bill is built, with the calculation
 * person id set, the form view and an optional custom error message.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 生成审批单前处理核算人员事件
 */
public class CreateApproveBillCalPersonDealEvent {
    private Set<Long> calPersonSet;

    private IFormView view;

    private String errorCustomMsg;

    /**
     * There is no constructor, so each field is null until its setter runs.
     */
    public Set<Long> getCalPersonSet() {
        return calPersonSet;
    }

    public void setCalPersonSet(Set<Long> calPersonSet) {
        this.calPersonSet = calPersonSet;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getErrorCustomMsg() {
        return errorCustomMsg;
    }

    public void setErrorCustomMsg(String errorCustomMsg) {
        this.errorCustomMsg = errorCustomMsg;
    }
}
