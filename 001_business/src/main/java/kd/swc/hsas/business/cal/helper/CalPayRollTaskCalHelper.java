/*
 * Supports batch operations on the payroll-task list. It resolves selected rows into task value
 * objects in selection order, and builds modal form parameters for the confirmation and processing
 * pages with their data serialised to JSON. It also counts a task's calculation persons and clears
 * per-task progress entries from an application cache. Both pages are built through the same modal
 * parameter method.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 核算任务列表的批量操作（计算、回滚、审批单等）
 */
public class CalPayRollTaskCalHelper {

    /**
     * 选中的核算任务，按选择顺序；已删除的任务取所选行的编码和名称
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(ListSelectedRowCollection selectedRows) {
        // One query loads all selected tasks by primary key.
        DynamicObject[] tasks = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray(
            "id,number,name,tasktype", new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        // Indexed by id so each selected row is matched without a further query.
        Map<Long, DynamicObject> taskMap = new LinkedHashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            taskMap.put(task.getLong("id"), task);
        }
        Map<Long, CalPayRollTask> result = new LinkedHashMap<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Iterating the rows rather than the query result keeps selection order and includes
            // ids the query did not return.
            Long taskId = (Long) row.getPrimaryKeyValue();
            DynamicObject task = taskMap.get(taskId);
            // A row with no matching record falls back to the row's own number and name, with a
            // null task type. Duplicate ids keep one entry at the first position, holding the last
            // value put.
            result.put(taskId, task == null ? new CalPayRollTask(taskId, row.getNumber(), row.getName(), null)
                : new CalPayRollTask(taskId, task.getString("number"), task.getString("name"), task.getString("tasktype")));
        }
        return result;
    }

    public static FormShowParameter getModalFormShowParameter(String formId) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.getOpenStyle().setShowType(ShowType.Modal);
        return show;
    }

    public static int getCalPersonCount(Long calPayRollTaskId) {
        // Counts every person of the task, whatever the status.
        return new SWCDataServiceHelper("hsas_calperson")
            .count(new QFilter[] {new QFilter("caltask.id", "=", calPayRollTaskId)});
    }

    /**
     * 清除看板记录的处理进度
     */
    public static void clearProcessCache(CalPayRollTaskContext calPayRollTaskContext) {
        // Keys are process, then trace id, then task id, with no separator, so they must be built
        // the same way wherever the progress is written.
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // Entries are removed for valid and invalid tasks alike.
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            appCache.remove("process" + calPayRollTaskContext.getTraceId() + calPayRollTask.getCalPayRollTaskId());
        }
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getInvalidDatas()) {
            appCache.remove("process" + calPayRollTaskContext.getTraceId() + calPayRollTask.getCalPayRollTaskId());
        }
    }

    /**
     * 计算确认页：单个核算任务打开单任务确认，多个打开批量确认
     */
    public static FormShowParameter getCalTaskConfirmFormShowParamter(List<CalPayRollTask> validDatas,
        Long selectDatas) {
        // Exactly one valid task opens the single-task page; zero or several open the batch page.
        FormShowParameter show = getModalFormShowParameter(
            validDatas.size() == 1 ? "hsas_singlecaltaskconfirm" : "hsas_caltaskconfirm");
        // The task list is passed as a JSON string, so the page has to deserialise it.
        show.setCustomParam("calPayRollTasks", SerializationUtils.toJsonString(validDatas));
        show.setCustomParam("selectDatas", selectDatas);
        return show;
    }

    /**
     * 批量计算（回滚）的处理页
     */
    public static FormShowParameter getCalProcessPage(String formId, List<Map<String, Object>> calParamList,
        String traceId, String parentPageId) {
        FormShowParameter show = getModalFormShowParameter(formId);
        // The parent page id links the processing page to the page that opened it.
        show.setParentPageId(parentPageId);
        show.setCustomParam("calParamList", SerializationUtils.toJsonString(calParamList));
        show.setCustomParam("traceId", traceId);
        return show;
    }
}
