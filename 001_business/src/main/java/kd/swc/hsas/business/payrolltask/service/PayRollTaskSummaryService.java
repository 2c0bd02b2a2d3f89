/*
 * Counts a payroll task's calculation persons by calculation status and keeps the counts as a JSON
 * map in the page cache under taskSummary. setTaskSummary counts only when that cache entry is
 * empty; updateSummaryCache always recounts.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务表头合计：核算人数按核算状态，存于页面缓存 taskSummary
 */
public class PayRollTaskSummaryService {
    public static PayRollTaskSummaryService createInstance() {
        return new PayRollTaskSummaryService();
    }

    public void setTaskSummary(AbstractFormPlugin plugin) {
        if (plugin.getView().getPageCache().get("taskSummary") == null) {
            updateSummaryCache(plugin);
        }
    }

    public void updateSummaryCache(AbstractFormPlugin plugin) {
        Object taskId = plugin.getModel().getDataEntity().getPkValue();
        // Seeding total means a task with no persons still yields {"total":0}.
        Map<String, Integer> summary = new HashMap<>(8);
        summary.put("total", 0);
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("calstatus",
            new QFilter[] {new QFilter("caltask.id", "=", taskId)})) {
            summary.merge("total", 1, Integer::sum);
            // Each person adds one to the total and one to its own status key, so statuses X, X
            // and Y give total 3, X 2 and Y 1.
            summary.merge(calPerson.getString("calstatus"), 1, Integer::sum);
        }
        plugin.getView().getPageCache().put("taskSummary", SerializationUtils.toJsonString(summary));
    }
}
