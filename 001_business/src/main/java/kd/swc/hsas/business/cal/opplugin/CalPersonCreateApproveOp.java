/*
 * Puts calculation persons onto a payroll approval bill for their task. The first phase quietly
 * drops persons who were not chosen, are on hold or stopped, or have file status E. Any remaining
 * person not audited or approval-failed is rejected with an error. The second phase reuses the
 * bill whose number is cached for the task in the page's app cache, or builds a new one from the
 * operation options. It then adds one entry per person, sets persons to waiting approval, and
 * saves the bill and the persons.
 */
package kd.swc.hsas.business.cal.opplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 核算人员生成审批单：已审核或审批不通过、未停缓发、档案状态不为E（未选全部时为所选）的核算人员进入核算任务的审批单
 * （同一页面同一任务的多批人员进同一张单），
 * 核算状态置为待审批，单据编号按“任务id + approveBillNo”缓存在页面的应用缓存中
 */
public class CalPersonCreateApproveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 审批单选择界面未选全部时只取所选的核算人员；停缓发及档案状态为E的核算人员不进审批单
        List<Long> chosen = Boolean.parseBoolean(getOption().getVariableValue("isAll", "true")) ? null
            : JSON.parseArray(getOption().getVariableValue("calPersons", "[]"), Long.class);
        List<DynamicObject> valid = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject calPerson : e.getDataEntities()) {
            String status = calPerson.getString("calstatus");
            String onHoldStatus = calPerson.getString("onholdstatus");
            // Skipped persons are neither errors nor kept, so they leave the operation without any
            // message.
            if (chosen != null && !chosen.contains(calPerson.getLong("id"))
                || String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)
                || String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)
                || "E".equals(calPerson.getString("salaryfile.status"))) {
                continue;
            }
            if (CalStateEnum.AUDIT.getCode().equals(status) || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(status)) {
                valid.add(calPerson);
            } else {
                getOperationResult().addErrorInfo(new OperateErrorInfo(ResManager.loadKDString(
                    "{0}：只可对核算状态为审批不通过或已审核的核算记录操作生成审批单。", "CalPersonCreateApproveOp_0",
                    "swc-hsas-opplugin", calPerson.getString("filenumber")), calPerson.getPkValue()));
            }
        }
        e.setDataEntities(valid.toArray(new DynamicObject[0]));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // When every person has been filtered out, no bill is created or saved.
        if (e.getDataEntities().length == 0) {
            return;
        }
        String taskId = getOption().getVariableValue("taskId");
        ISWCAppCache appCache = SWCAppCache.get(getOption().getVariableValue("pageId"));
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_approvebill");
        // The cache key joins the raw taskId option with approveBillNo, so a later batch for the
        // same task on the same page finds the earlier bill.
        String billNo = appCache.get(taskId + "approveBillNo", String.class);
        DynamicObject bill = billNo == null ? null
            : billHelper.queryOne("", new QFilter("billno", "=", billNo).toArray());
        if (bill == null) {
            bill = billHelper.generateEmptyDynamicObject();
            bill.set("billstatus", "A");
            // The options orgId, payrollgroupId, approveBillTplId and approveBillTplHisId must be
            // numeric strings, or Long.valueOf throws.
            bill.set("org", Long.valueOf(getOption().getVariableValue("orgId")));
            bill.set("payrollgroup", Long.valueOf(getOption().getVariableValue("payrollgroupId")));
            bill.set("approvebilltpl", Long.valueOf(getOption().getVariableValue("approveBillTplId")));
            bill.set("approvebilltplv", Long.valueOf(getOption().getVariableValue("approveBillTplHisId")));
            List<Long> taskIds = new ArrayList<>();
            // taskId may list several ids separated by commas; each piece is trimmed and parsed.
            for (String id : taskId.split(",")) {
                taskIds.add(Long.valueOf(id.trim()));
            }
            bill.set("caltasks", taskIds);
        }
        for (DynamicObject calPerson : e.getDataEntities()) {
            DynamicObject row = bill.getDynamicObjectCollection("calentryentity").addNew();
            row.set("calpersonid", calPerson.getPkValue());
            row.set("caltableid", calPerson.getLong("calresultid"));
            calPerson.set("calstatus", CalStateEnum.WAIT_APPROVALED.getCode());
        }
        // The count covers every entry on the bill, including those added by earlier batches.
        bill.set("totalpersonnum", bill.getDynamicObjectCollection("calentryentity").size());
        long billId = (Long) billHelper.saveOne(bill);
        // The number is built from the saved id, so id 1001 gives SPD1001. The bill is therefore
        // saved a second time to store the number, which is then cached for later batches.
        if (billNo == null) {
            billNo = "SPD" + billId;
            bill.set("billno", billNo);
            billHelper.saveOne(bill);
            appCache.put(taskId + "approveBillNo", billNo);
        }
        // Saving the persons last writes the waiting approval status set in the loop above.
        new SWCDataServiceHelper("hsas_calperson").save(e.getDataEntities());
    }
}
