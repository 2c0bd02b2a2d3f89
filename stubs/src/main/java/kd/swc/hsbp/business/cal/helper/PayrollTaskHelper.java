// Replacement for the shared payroll library's payroll task helper: a task's status follows its calculation
// persons' approval: all in an approval bill -> approving, some -> partly, none -> back to audited.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PayrollTaskHelper {
    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        if (task == null) {
            return;
        }
        int all = new SWCDataServiceHelper("hsas_calperson").count(new QFilter("caltask", "=", calTaskId).toArray());
        int inBill = 0;
        for (DynamicObject bill : DataStore.get().find("hsas_approvebill", new QFilter("caltasks.fbasedataid", "=", calTaskId))) {
            inBill += (int) bill.getDynamicObjectCollection("calentryentity").stream()
                .map(r -> r.getLong("calpersonid")).distinct().count();
        }
        task.set("taskstatus", inBill == 0 ? "4" : inBill >= all ? "6" : "5");
        taskHelper.updateOne(task);
    }
}
