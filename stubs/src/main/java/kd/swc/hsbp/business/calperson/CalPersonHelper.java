// Replacement for the shared payroll library's calculation person helper: the salary files a task could add
// (current versions in the task's payroll group not yet in the task), the person lock of a task (kept in the
// JVM) and the delete progress dialog.
package kd.swc.hsbp.business.calperson;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;

public class CalPersonHelper {
    private static final Map<Long, String> LOCKS = new ConcurrentHashMap<>();

    /** Fetches the addable salary file versions in the background into the progress cache. */
    public static void asyncGetCouldAddFileVids(Long taskId) {
        String key = String.format("cache_getperson_key_%s", taskId);
        CalGetCouldAddPersonProgressInfo info = new CalGetCouldAddPersonProgressInfo();
        info.setStartDate(new Date());
        SWCAppCache.get("cache_getperson_key_%s").put(key, info);
        ThreadPools.executeOnce("SWC_GET_COULD_ADD_PERSON", () -> {
            info.setFileIds(getCouldAddFileVids(taskId));
            info.setEndDate(new Date());
            info.setPercent(100);
        });
    }

    /** Current salary file versions of the task's payroll group whose file is not in the task yet. */
    public static List<Long> getCouldAddFileVids(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("hsas_calpayrolltask", "payrollgroup.id",
            new QFilter("id", "=", taskId).toArray());
        Set<Long> inTask = QueryServiceHelper.query("hsas_calperson", "salaryfile.id",
            new QFilter("caltask.id", "=", taskId).toArray()).stream().map(p -> p.getLong("salaryfile.id"))
            .collect(Collectors.toSet());
        QFilter filter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"))
            .and("iscurrentversion", "=", Boolean.FALSE).and("datastatus", "=", "1");
        return QueryServiceHelper.query("hsas_salaryfile", "id,boid.id", filter.toArray()).stream()
            .filter(v -> !inTask.contains(v.getLong("boid.id"))).map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /** Takes the task's person lock; returns null when taken, else the code of the lock held. */
    public static String tryLock(Long taskId, CalPersonLockEnum lock) {
        return LOCKS.putIfAbsent(taskId, lock.getCode());
    }

    public static void releaseLock(Long taskId) {
        LOCKS.remove(taskId);
    }

    public static void showDelPersonProgress(Long taskId, IFormView view) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_delcalpersonprogress");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("calTaskId", taskId);
        view.showForm(show);
    }
}
