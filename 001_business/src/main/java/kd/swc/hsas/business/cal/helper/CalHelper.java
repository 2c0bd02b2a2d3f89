/*
 * Static helpers around calculation persons. It selects a task's persons whose state allows
 * calculation and counts persons by status into operation parameters. It also shows validation
 * prompts on a view and saves persons' prior statuses to an application cache before switching
 * them to the rollback-in-progress state. Report numbers are built from a timestamp and a sequence
 * shared by the whole process.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 核算人员计算相关
 */
public class CalHelper {
    /**
     * Shared by all calls in the JVM; only its last four digits reach the report number.
     */
    private static final AtomicInteger REPORT_SEQ = new AtomicInteger();

    /**
     * 可计算的核算人员：未计算、税前计算完成（开启个税时）、计算完成、计算失败，且停缓发状态不为终止发放
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIds, Boolean enableTax, Long calTaskId,
        QFilter otherFilter) {
        // A mutable copy, because the pre-tax-done state may be appended below.
        List<String> states = new java.util.ArrayList<>(Arrays.asList(CalStateEnum.UNCAL.getCode(),
            CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
            CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode()));
        // A null enableTax counts as false.
        if (Boolean.TRUE.equals(enableTax)) {
            states.add(CalStateEnum.PRECAL_CALED.getCode());
        }
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        // A null id list selects every qualifying person of the task; any non-null list, even an
        // empty one, adds the id condition.
        if (calPersonIds != null) {
            filter.and("id", "in", calPersonIds);
        }
        filter.and("calstatus", "in", states);
        // Excludes persons with the stop-pay hold code, compared as a string.
        filter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,calstatus",
            new QFilter[] {filter});
    }

    /**
     * 按核算状态统计人数，放入操作参数 calStatus_状态
     */
    public static void groupByCalStatusForCalPerson(DynamicObjectCollection calPersons, Map<String, String> operationParam) {
        Map<String, Integer> counts = new HashMap<>(16);
        for (DynamicObject calPerson : calPersons) {
            // merge starts each status at 1 and adds 1 for each repeat; for example, statuses A,
            // B, A give A=2 and B=1.
            counts.merge(calPerson.getString("calstatus"), 1, Integer::sum);
        }
        // Keys are calStatus_ followed by the status. An existing entry for the same status is
        // overwritten, and statuses with no persons add nothing.
        counts.forEach((status, count) -> operationParam.put("calStatus_" + status, String.valueOf(count)));
    }

    /**
     * 校验结果提示：失败时提示错误信息，成功时提示警告信息
     */
    public static void handlePrompts(Map<String, Object> result, IFormView view) {
        Object prompts = result.get("prompts");
        // Prompts may be a list, joined with newlines, or a single string; any other type throws
        // ClassCastException.
        String msg = prompts instanceof List ? String.join("\n", (List<String>) prompts) : (String) prompts;
        // A missing or non-true success flag counts as failure and always shows the error, even
        // with a null message. On success, an empty or null message shows nothing.
        if (!Boolean.TRUE.equals(result.get("success"))) {
            view.showErrorNotification(msg);
        } else if (msg != null && !msg.isEmpty()) {
            view.showTipNotification(msg);
        }
    }

    /**
     * 缓存人员原核算状态并将其置为计算回滚中
     */
    public static void cacheAndUpdateCalPersonStatus(List<Long> calPersonIds, Long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = helper.query("id,calstatus", new QFilter[] {new QFilter("id", "in", calPersonIds)});
        // Original statuses keyed by person id, captured before each status is overwritten.
        Map<Long, String> oldStatus = new HashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            oldStatus.put(calPerson.getLong("id"), calPerson.getString("calstatus"));
            calPerson.set("calstatus", CalStateEnum.CANCELCALING.getCode());
        }
        // Both the cache region and the key embed the record id, so a reader must use the same
        // record id to find the saved statuses.
        SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId))
            .put(String.format("cache_calPersonStatus_Key_%s", calRecordId), oldStatus);
        // Persisted after the cache write, so the old statuses are cached before any person is
        // stored as rolling back.
        helper.update(calPersons);
    }

    /**
     * 核算报告编号
     */
    public static String getReportNum() {
        // Example: the 10001st call in one JVM appends 0001, so two numbers match only when the
        // sequence wraps within the same second.
        return "CR" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
            + String.format("%04d", REPORT_SEQ.incrementAndGet() % 10000);
    }
}
