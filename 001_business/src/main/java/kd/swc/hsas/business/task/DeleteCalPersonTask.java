/*
 * Deletes the given calculation persons of one payroll task and returns a message for each person
 * whose status is not the uncalculated code. It queries only persons that belong to the task and
 * deletes the uncalculated ones in one call. It then updates progress in the hsas app cache if an
 * entry exists and refreshes the task status. The finally block releases the task's person lock
 * and the delete-operation mutex whether or not the work throws.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 删除核算人员：只删除未计算的人员，其余返回失败原因；结束后释放人员锁与互斥锁
 */
public class DeleteCalPersonTask {

    public List<String> execute(List<Long> calPersonIds, Long calTaskId) {
        List<String> errMsgList = new ArrayList<>(10);
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        String cacheKey = String.format("CAL_PERSON_DEL_CACHE_KEY_%s", calTaskId);
        CalPersonOPProgressInfo progressInfo = appCache.get(cacheKey, CalPersonOPProgressInfo.class);
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            // Ids that do not belong to calTaskId are not returned, so they are neither deleted
            // nor reported.
            DynamicObject[] calPersons = helper.query("id,name,calstatus",
                new QFilter[] {new QFilter("id", "in", calPersonIds), new QFilter("caltask.id", "=", calTaskId)});
            List<Long> delIds = new ArrayList<>(calPersons.length);
            for (DynamicObject calPerson : calPersons) {
                String calStatus = calPerson.getString("calstatus");
                if (CalStateEnum.UNCAL.getCode().equals(calStatus)) {
                    delIds.add(calPerson.getLong("id"));
                } else {
                    errMsgList.add(ResManager.loadKDString("{0}：核算状态为{1}，不能删除。", "DeleteCalPersonTask_0",
                        "swc-hsas-business", calPerson.getString("name"), CalStateEnum.getDesc(calStatus)));
                }
            }
            helper.delete(delIds.toArray());
            if (progressInfo != null) {
                // finish counts every requested id, including ones that failed or were not found,
                // while fail counts the status messages.
                progressInfo.setFinish(calPersonIds.size());
                progressInfo.setFail(errMsgList.size());
                appCache.put(cacheKey, progressInfo);
            }
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        } finally {
            CalPersonHelper.releaseLock(calTaskId);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
        }
        return errMsgList;
    }
}
