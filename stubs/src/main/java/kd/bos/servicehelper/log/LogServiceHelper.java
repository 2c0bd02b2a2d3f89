// Stand-in for the platform's operation log service: log records in the store (bos_log).
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LogServiceHelper {
    public static void addLog(IFormView view, String operation, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("form", view.getFormShowParameter().getFormId());
        log.set("operation", operation);
        log.set("message", message);
        log.set("time", new Date());
        DataStore.get().save(log);
    }
}
