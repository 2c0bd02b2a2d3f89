/*
 * Supports the payroll approval bill. It groups non-abandoned pay details by calculation person,
 * builds a default bill name, and writes comma-separated task ids into the bill's caltasks
 * collection. It also turns an operation result into a success or error notification on a form
 * view. The two show methods differ only in the success text they pass to showResult.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资审批单辅助类
 */
public class HSASCalApproveBillHelper {

    /**
     * 核算人员的发放明细（废弃的除外）：核算人员id -> 发放明细id
     */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> calPersonIds) {
        Map<Long, Set<Long>> payDetails = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        // Rows are read in id order and each person's set is a LinkedHashSet, so pay detail ids
        // stay ascending per person. A person with no matching row gets no key at all, not an
        // empty set.
        for (DynamicObject payDetail : helper.query("id,calpersonid", new QFilter[] {filter}, "id")) {
            payDetails.computeIfAbsent(payDetail.getLong("calpersonid"), k -> new LinkedHashSet<>())
                .add(payDetail.getLong("id"));
        }
        return payDetails;
    }

    /**
     * 默认单据名称：组织+日期+薪资审批单
     */
    public String createDefaultBillName(String orgName, Date date) {
        // A null orgName becomes an empty prefix, so the name then starts with the date written as
        // eight digits: year, month, day.
        return (orgName == null ? "" : orgName) + new SimpleDateFormat("yyyyMMdd").format(date)
            + ResManager.loadKDString("薪资审批单", "HSASCalApproveBillHelper_0", "swc-hsas-business", new Object[0]);
    }

    /**
     * 以逗号分隔的核算任务写入单据的核算任务
     */
    public static void setCalTasks(DynamicObject approveBill, String calTaskStr) {
        DynamicObjectCollection calTasks = approveBill.getDynamicObjectCollection("caltasks");
        // Clearing first makes the string replace any earlier tasks instead of adding to them.
        // Blank pieces, such as the middle one in "1,,2", are skipped, but a non-numeric piece
        // makes Long.valueOf throw.
        calTasks.clear();
        for (String calTaskId : calTaskStr.split(",")) {
            if (!calTaskId.trim().isEmpty()) {
                calTasks.addNew().set("fbasedataid", Long.valueOf(calTaskId.trim()));
            }
        }
    }

    public void showSubmitBillResult(OperationResult result, IFormView view) {
        showResult(result, view, ResManager.loadKDString("提交成功。", "HSASCalApproveBillHelper_1",
            "swc-hsas-business", new Object[0]));
    }

    public void showUnsubmitBillResult(OperationResult result, IFormView view) {
        showResult(result, view, ResManager.loadKDString("撤销成功。", "HSASCalApproveBillHelper_2",
            "swc-hsas-business", new Object[0]));
    }

    private void showResult(OperationResult result, IFormView view, String successText) {
        if (result.isSuccess()) {
            view.showSuccessNotification(successText);
            return;
        }
        // The failure text starts with the result's own message and then appends every error or
        // validation message, with a newline only once the text is non-empty.
        StringBuilder message = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            message.append(message.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        view.showErrorNotification(message.toString());
    }
}
