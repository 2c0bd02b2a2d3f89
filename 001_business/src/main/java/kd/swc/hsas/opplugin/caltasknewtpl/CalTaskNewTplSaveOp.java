package kd.swc.hsas.opplugin.caltasknewtpl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务模板保存、提交、确认变更：按页面传来的调度计划（cache_sch）新建或更新调度计划，并记在模板上
 */
public class CalTaskNewTplSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String schPlanStr = getOption().getVariableValue("cache_sch", null);
        if (schPlanStr == null) {
            return;
        }
        JSONObject schPlan = JSONObject.parseObject(schPlanStr);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        for (DynamicObject tpl : e.getDataEntities()) {
            String scheduleId = tpl.getString("schedule");
            DynamicObject schedule = scheduleId == null || scheduleId.isEmpty() ? null : helper.queryOne(Long.valueOf(scheduleId));
            if (schedule == null) {
                schedule = helper.generateEmptyDynamicObject();
                schedule.set("enable", Boolean.TRUE);
            }
            for (String key : new String[] {"number", "name", "txtdesc", "starttime", "endtime"}) {
                schedule.set(key, schPlan.get(key));
            }
            tpl.set("schedule", String.valueOf(helper.saveOne(schedule)));
        }
    }
}
