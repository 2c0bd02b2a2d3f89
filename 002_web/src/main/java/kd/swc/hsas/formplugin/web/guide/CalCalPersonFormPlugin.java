/*
 * Confirms which people of the given calculation tasks to calculate. getCalPersons applies the
 * radiogroup range and any preselected ids to a CalHelper query for each task from the
 * calPayRollTasks JSON param. afterBindData shows the total in calpersoncount and reruns whenever
 * the range changes. On btnok, each task gets a parameter map, the list is stored in the app cache
 * under a random UUID key, and a summary carrying that UUID is returned to the parent before the
 * form closes.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算任务计算确认：按所选范围（全部、未计算、已计算）统计可计算人员，确认后备好计算参数并返回
 * {taskInfo：核算任务id-人数, cacheUUID, isOneCalTaskForTax}
 */
public class CalCalPersonFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sums the per-task counts; tasks with 3 and 5 people give 8.
        int count = 0;
        for (CalPayRollTask calPayRollTask : getCalPayRollTasks()) {
            count += getCalPersons(calPayRollTask).size();
        }
        getModel().setValue("calpersoncount", count);
    }

    @Override
    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("radiogroup".equals(e.getProperty().getName())) {
            // Reuses afterBindData to recount under the new range, which also calls
            // super.afterBindData again.
            afterBindData(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<CalPayRollTask> calPayRollTasks = getCalPayRollTasks();
        // A fresh UUID on each confirm gives each confirmation its own cache entry.
        String cacheUUID = UUID.randomUUID().toString();
        // A LinkedHashMap keeps taskInfo in the same order as the tasks.
        Map<Long, Integer> taskInfo = new LinkedHashMap<>(calPayRollTasks.size());
        List<Map<String, Object>> calParamList = new ArrayList<>(calPayRollTasks.size());
        for (CalPayRollTask calPayRollTask : calPayRollTasks) {
            List<Long> calPersonIds = getCalPersons(calPayRollTask);
            // If a task id appears twice, its count here is overwritten while calParamList keeps
            // both entries.
            taskInfo.put(calPayRollTask.getCalPayRollTaskId(), calPersonIds.size());
            Map<String, Object> calParam = new HashMap<>(8);
            calParam.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
            calParam.put("calTaskName", calPayRollTask.getName());
            calParam.put("calPersonIds", calPersonIds);
            calParam.put("calCount", calPersonIds.size());
            // openTaxCal counts as on only for the string 1.
            calParam.put("openTaxCal", "1".equals(calPayRollTask.getOpenTaxCal()));
            calParamList.add(calParam);
        }
        // The parameter list goes into the app cache rather than the return data; the parent finds
        // it through the cacheUUID it receives.
        SWCAppCache.get(String.format("swc_cal_param_%s", cacheUUID)).put("cal_param", calParamList);
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("taskInfo", taskInfo);
        returnData.put("cacheUUID", cacheUUID);
        // True only when exactly one task was passed and that task has tax calculation on.
        returnData.put("isOneCalTaskForTax",
            calPayRollTasks.size() == 1 && "1".equals(calPayRollTasks.get(0).getOpenTaxCal()));
        getView().returnDataToParent(returnData);
        getView().close();
    }

    private List<CalPayRollTask> getCalPayRollTasks() {
        String json = getView().getFormShowParameter().getCustomParam("calPayRollTasks");
        // The JSON is parsed again on each call, so every caller gets a fresh list.
        return SerializationUtils.fromJsonStringToList(json, CalPayRollTask.class);
    }

    /**
     * 可计算人员，按所选范围：uncal 未计算，caled 已计算，其余全部
     */
    private List<Long> getCalPersons(CalPayRollTask calPayRollTask) {
        // The uncal and caled values filter on calstatus; any other value, or none, adds no status
        // filter.
        String range = (String) getModel().getValue("radiogroup");
        QFilter filter = null;
        if ("uncal".equals(range)) {
            filter = new QFilter("calstatus", "=", CalStateEnum.UNCAL.getCode());
        } else if ("caled".equals(range)) {
            // caled means any status other than the uncalculated code.
            filter = new QFilter("calstatus", "!=", CalStateEnum.UNCAL.getCode());
        }
        // A null person list leaves the task unrestricted; otherwise only the listed ids are
        // counted.
        if (calPayRollTask.getCalPersons() != null) {
            QFilter idFilter = new QFilter("id", "in", calPayRollTask.getCalPersons());
            // The status and id filters are combined with and; for example, uncal with persons 1
            // and 2 keeps only uncalculated rows among ids 1 and 2.
            filter = filter == null ? idFilter : filter.and(idFilter);
        }
        List<Long> ids = new ArrayList<>(10);
        // The tax flag and task id select the rows, and null is passed as the first argument.
        for (DynamicObject calPerson : CalHelper.getCalPersonData(null, "1".equals(calPayRollTask.getOpenTaxCal()),
            calPayRollTask.getCalPayRollTaskId(), filter)) {
            ids.add(calPerson.getLong("id"));
        }
        return ids;
    }
}
