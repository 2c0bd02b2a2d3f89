/*
 * Sets the import-task status for each selected task and saves it with updateOne. For the clear
 * operation it also deletes every hsas_temporarydata row whose importtask points at that task. All
 * of this runs in beginOperationTransaction, so it happens inside the operation's transaction.
 */
package kd.swc.hsas.opplugin.importtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Server side of closing ("7") and clearing ("8") import tasks; clearing also drops the task's
 * intermediate table rows.
 */
public class ImportTaskStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any operation key other than donothing_cleartask is handled as the close operation.
        boolean clear = "donothing_cleartask".equals(e.getOperationKey());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        for (DynamicObject task : e.getDataEntities()) {
            task.set("taskstatus", clear ? "8" : "7");
            helper.updateOne(task);
            if (clear) {
                // A helper for the intermediate table is built for each task, and it deletes only
                // the rows matching that task's primary key.
                new SWCDataServiceHelper("hsas_temporarydata")
                    .deleteByFilter(new QFilter[] {new QFilter("importtask", "=", task.getPkValue())});
            }
        }
    }
}
