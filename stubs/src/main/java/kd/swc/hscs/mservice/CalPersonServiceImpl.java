// Replacement for the calculation service application's ICalPersonService: adds the persons of salary file
// versions to a task; applies a refresh list to a task's
// calculation persons (adds the new salary file versions, moves persons to their files' new versions, deletes
// the persons of the removed versions) under the task's person lock, recording the progress in the app cache;
// either then releases the task's operation.
package kd.swc.hscs.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class CalPersonServiceImpl {
    /**
     * Adds calculation persons for the salary file versions in the background under the task's person lock,
     * counting them in the add progress cached for the task; then the task's add operation is released.
     */
    public String addCalPerson(Long calTaskId, List<Long> fileVids, boolean isExc) {
        String errorCode = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if (errorCode != null) {
            return errorCode;
        }
        String key = String.format("cache_addperson_key_%s", calTaskId);
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(key, CalPersonAddProgressInfo.class);
        ThreadPools.executeOnce("SWC_ADD_CAL_PERSON", () -> {
            try {
                for (Long vid : fileVids) {
                    addCalPerson(calTaskId, DataStore.get().load("hsas_salaryfile", vid));
                    progress.setFinish(progress.getFinish() + 1);
                    progress.setRemain(progress.getRemain() - 1);
                }
                progress.setStatus(2);
                progress.setEndDate(new Date());
                SWCAppCache.get("hsas").put(key, progress);
            } finally {
                CalPersonHelper.releaseLock(calTaskId);
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    (isExc ? CalPersonOperationEnum.OP_ADDEXCCALPERSON : CalPersonOperationEnum.OP_ADDCALPERSON).getOperationKey());
            }
        });
        return null;
    }

    private static void addCalPerson(Long calTaskId, DynamicObject version) {
        DynamicObject calPerson = BusinessDataServiceHelper.newDynamicObject("hsas_calperson");
        calPerson.set("caltask", calTaskId);
        calPerson.set("salaryfile", version.getLong("boid.id"));
        calPerson.set("salaryfilev", version.getLong("id"));
        calPerson.set("filenumber", version.getString("number"));
        calPerson.set("name", version.getString("name"));
        calPerson.set("calstatus", CalStateEnum.UNCAL.getCode());
        DataStore.get().save(calPerson);
    }

    public String updateCalPerson(Long calTaskId, List<Long> addFileVids, List<Long> delFileVids, List<Long> updateFileVids) {
        String errorCode = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.UPDATE);
        if (errorCode != null) {
            return errorCode;
        }
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setStartDate(new Date());
        progress.setTotal(addFileVids.size() + delFileVids.size() + updateFileVids.size());
        Map<String, List<Long>> failIds = new HashMap<>(4);
        failIds.put("addFailIds", new ArrayList<>());
        failIds.put("updateFailIds", new ArrayList<>());
        failIds.put("delFailIds", new ArrayList<>());
        progress.setFailIds(failIds);
        try {
            for (Long vid : addFileVids) {
                addCalPerson(calTaskId, DataStore.get().load("hsas_salaryfile", vid));
            }
            for (Long vid : updateFileVids) {
                DynamicObject version = DataStore.get().load("hsas_salaryfile", vid);
                for (DynamicObject calPerson : DataStore.get().find("hsas_calperson", new QFilter("caltask.id", "=", calTaskId),
                    new QFilter("salaryfile.id", "=", version.getLong("boid.id")))) {
                    calPerson.set("salaryfilev", vid);
                    calPerson.set("name", version.getString("name"));
                    DataStore.get().save(calPerson);
                }
            }
            DataStore.get().delete("hsas_calperson", new QFilter("caltask.id", "=", calTaskId),
                new QFilter("salaryfilev.id", "in", delFileVids));
            progress.setFinish(progress.getTotal());
            progress.setStatus(2);
            progress.setEndDate(new Date());
        } finally {
            CalPersonHelper.releaseLock(calTaskId);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
        }
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(String.format("cache_addperson_key_%s", calTaskId), progress);
        return null;
    }
}
