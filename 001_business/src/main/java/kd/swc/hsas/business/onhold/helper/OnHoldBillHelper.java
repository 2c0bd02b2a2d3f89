/*
 * Loads hold bills by primary key and shows the yes/no prompts for releasing or stopping pay on
 * selected hold records. The prompts only ask. The answer returns to the form's confirm callback
 * under the id donothing_release or donothing_stoppay, so whatever handles those ids must keep the
 * same strings.
 */
package kd.swc.hsas.business.onhold.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 停缓发单帮助类
 */
public class OnHoldBillHelper {
    public static DynamicObject queryOnHoldByPkId(Long pkId) {
        return new SWCDataServiceHelper("hsas_onholdbill").queryOne(pkId);
    }

    /**
     * 解薪确认；回调标识为解薪操作标识
     */
    public static void confirmRelPerson(IFormView view, List<Long> onHoldIds) {
        // Only the number of ids reaches the message. Three ids read as 3 records.
        view.showConfirm(ResManager.loadKDString("确认对选中的{0}条记录解薪吗？", "OnHoldBillHelper_0", "swc-hsas-business",
            onHoldIds.size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener("donothing_release"));
    }

    /**
     * 终止发放确认；回调标识为终止发放操作标识
     */
    public static void confirmStopPerson(IFormView view, List<Long> onHoldIds) {
        view.showConfirm(ResManager.loadKDString("确认对选中的{0}条记录终止发放吗？", "OnHoldBillHelper_1", "swc-hsas-business",
            onHoldIds.size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener("donothing_stoppay"));
    }
}
