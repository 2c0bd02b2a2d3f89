/*
 * Scheduled job that reads tplId from its parameters and gets a template version through
 * CalTaskNewTplHelper. It creates one payroll task from that version and does nothing when no
 * version is returned.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;

/**
 * 核算任务模板的调度作业：按模板当前生效的版本新建一个薪资核算任务
 */
public class CalTaskNewTplTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        DynamicObject tplV = CalTaskNewTplHelper.getTplV(((Number) params.get("tplId")).longValue());
        if (tplV != null) {
            CalTaskNewTplHelper.newTask(tplV);
        }
    }
}
