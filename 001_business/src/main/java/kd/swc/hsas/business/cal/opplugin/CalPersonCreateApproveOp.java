package kd.swc.hsas.business.cal.opplugin;

import java.util.ArrayList;
import java.util.List;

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

/**
 * 核算人员生成审批单：已审核或审批不通过的核算人员进入核算任务的审批单（同一页面同一任务的多批人员进同一张单），
 * 核算状态置为待审批，单据编号按“任务id + approveBillNo”缓存在页面的应用缓存中
 */
public class CalPersonCreateApproveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> valid = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject calPerson : e.getDataEntities()) {
            String status = calPerson.getString("calstatus");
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
        if (e.getDataEntities().length == 0) {
            return;
        }
        String taskId = getOption().getVariableValue("taskId");
        ISWCAppCache appCache = SWCAppCache.get(getOption().getVariableValue("pageId"));
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_approvebill");
        String billNo = appCache.get(taskId + "approveBillNo", String.class);
        DynamicObject bill = billNo == null ? null
            : billHelper.queryOne("", new QFilter("billno", "=", billNo).toArray());
        if (bill == null) {
            bill = billHelper.generateEmptyDynamicObject();
            bill.set("billstatus", "A");
            bill.set("org", Long.valueOf(getOption().getVariableValue("orgId")));
            bill.set("payrollgroup", Long.valueOf(getOption().getVariableValue("payrollgroupId")));
            bill.set("approvebilltpl", Long.valueOf(getOption().getVariableValue("approveBillTplId")));
            bill.set("approvebilltplv", Long.valueOf(getOption().getVariableValue("approveBillTplHisId")));
            List<Long> taskIds = new ArrayList<>();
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
        bill.set("totalpersonnum", bill.getDynamicObjectCollection("calentryentity").size());
        long billId = (Long) billHelper.saveOne(bill);
        if (billNo == null) {
            billNo = "SPD" + billId;
            bill.set("billno", billNo);
            billHelper.saveOne(bill);
            appCache.put(taskId + "approveBillNo", billNo);
        }
        new SWCDataServiceHelper("hsas_calperson").save(e.getDataEntities());
    }
}
