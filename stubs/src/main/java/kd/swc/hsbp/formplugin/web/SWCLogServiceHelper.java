// Replacement for the shared payroll library's operation log: log records in the store (bos_log).
package kd.swc.hsbp.formplugin.web;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SWCLogServiceHelper {
    public static void addLog(IFormView view, String operation, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("form", view.getFormShowParameter().getFormId());
        log.set("operation", operation);
        log.set("message", message);
        log.set("time", new Date());
        DataStore.get().save(log);
    }

    public static void addSuccessMsg(IFormView view, String operation) {
        addLog(view, operation, operation + "成功");
    }

    public static void addErrorMsg(IFormView view, String operation) {
        addLog(view, operation, operation + "失败");
    }
}
