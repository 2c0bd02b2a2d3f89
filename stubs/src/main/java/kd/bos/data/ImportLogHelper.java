// Stand-in for the platform's import log: bos_importlog records in the store.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.runner.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImportLogHelper {
    /** A new import log with its bill number and name; returns its id. */
    public static Object create(String billNo, String name) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_importlog");
        log.set("billno", billNo);
        log.set("name", name);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return DataStore.get().save(log);
    }

    /** The import's outcome (its data as JSON, total and failed rows) written to the log. */
    public static void logAll(Object pkId, String data, int total, int failed) {
        DynamicObject log = DataStore.get().load("bos_importlog", Values.toLong(pkId));
        log.set("data", data);
        log.set("total", total);
        log.set("failed", failed);
        DataStore.get().save(log);
    }
}
