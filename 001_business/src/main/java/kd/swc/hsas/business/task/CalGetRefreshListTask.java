/*
 * Works out, for one payroll task, which salary-file versions to add, which versions to update
 * persons to, and which files to delete. The lists, with timing and progress 100, are published in
 * an app cache under a key built from the task id. First it maps each file (boid) to a version id
 * chosen by the filter. Then it walks the task's hsas_calperson rows and removes each person's
 * file from that map; whatever remains becomes the add list.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 收集核算任务的更新名单：需新增的档案版本、需更新到的档案版本、需删除的档案（选择了核算人员时只含所选人员的更新和删除）
 */
public class CalGetRefreshListTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Long calTaskId = ((Number) params.get("calTaskId")).longValue();
        CalPersonRefreshProgressInfo progressInfo = new CalPersonRefreshProgressInfo();
        progressInfo.setStartDate(new Date());
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("payrollgroup.id", calTaskId);
        // 核算任务薪资核算组下各档案的当前版本
        QFilter versionFilter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"))
            .and("iscurrentversion", "=", Boolean.FALSE).and("datastatus", "=", "1");
        Map<Long, Long> currentVersions = new LinkedHashMap<>(16);
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,boid.id",
            new QFilter[] {versionFilter})) {
            currentVersions.put(version.getLong("boid.id"), version.getLong("id"));
        }
        // 选择了核算人员时只更新、删除所选人员
        Set<Long> chosen = new HashSet<>(16);
        if (params.get("calPersonIds") != null) {
            ((List<?>) params.get("calPersonIds")).forEach(id -> chosen.add(((Number) id).longValue()));
        }
        List<Long> updateIds = new ArrayList<>(10);
        List<Long> delIds = new ArrayList<>(10);
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
            "id,salaryfile.id,salaryfilev.id", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            Long fileId = calPerson.getLong("salaryfile.id");
            // remove runs before the chosen-person check, so a file already in the task never
            // reaches the add list, even when its person is not selected.
            Long versionId = currentVersions.remove(fileId);
            if (!chosen.isEmpty() && !chosen.contains(calPerson.getLong("id"))) {
                continue;
            }
            // When no version is left for the file, the file id is queued for deletion. When a
            // version exists but differs from the person's, that version is queued for update.
            if (versionId == null) {
                delIds.add(fileId);
            } else if (versionId != calPerson.getLong("salaryfilev.id")) {
                updateIds.add(versionId);
            }
        }
        progressInfo.setAddIds(new ArrayList<>(currentVersions.values()));
        progressInfo.setUpdateIds(updateIds);
        progressInfo.setDelIds(delIds);
        progressInfo.setEndDate(new Date());
        progressInfo.setProgress(100);
        SWCAppCache.get("cachekey_hsas_calperson_refresh")
            .put(String.format("cache_getrefreshlist_progress_%s", calTaskId), progressInfo);
    }
}
