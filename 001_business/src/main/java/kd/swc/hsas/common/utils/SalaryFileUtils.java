/*
 * Refreshes salary file pages that another page opened.
 */
package kd.swc.hsas.common.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/**
 * 薪资档案页面
 */
public class SalaryFileUtils {

    /**
     * 刷新打开档案的页面（台账）
     */
    public static void refreshSalaryFilePreview(IFormView parentView, IFormView view) {
        // Both methods do nothing when there is no parent view.
        if (parentView != null) {
            parentView.updateView();
            // Sends the parent view's queued actions along with this view's response, so the
            // parent's update reaches the client.
            view.sendFormAction(parentView);
        }
    }

    /**
     * 刷新台账的右侧详情页
     */
    public static void refreshSalaryFileRightPage(IFormView parentView, IFormView view, String operateKey) {
        if (parentView != null) {
            OperateOption option = OperateOption.create();
            // The operation key travels as an option variable, so the parent's refresh operation
            // can tell which action triggered it.
            option.setVariableValue("operateKey", operateKey);
            parentView.invokeOperation("refresh", option);
            view.sendFormAction(parentView);
        }
    }
}
