// Replacement for the shared payroll library's calculation person helper: the salary files a task could add
// (current versions in the task's payroll group not yet in the task), the person lock of a task (kept in the
// JVM) and the delete progress dialog.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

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

    /**
     * The persons a task (or a pre-run) could add: the salary files of its payroll group that pass the rule
     * content (a JSON array of [field, operator, value] conditions). A pre-run writes them as
     * hsas_calpersonprerunnew records and returns those ids; else the salary file ids.
     */
    public static List<Long> getCouldAddPersonList(CalPayRollTaskVO taskVO) {
        QFilter filter = new QFilter("payrollgroup.id", "=", taskVO.getPayrollgroupId()).and("datastatus", "=", "1");
        if (taskVO.getRuleContent() != null && !taskVO.getRuleContent().isEmpty()) {
            for (Object c : JSON.parseArray(taskVO.getRuleContent())) {
                JSONArray condition = (JSONArray) c;
                filter.and(condition.getString(0), condition.getString(1), condition.get(2));
            }
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject file : BusinessDataServiceHelper.load("hsas_salaryfile", "id,number,person,employee", filter.toArray())) {
            if (!taskVO.isPre()) {
                ids.add(file.getLong("id"));
                continue;
            }
            DynamicObject person = BusinessDataServiceHelper.newDynamicObject("hsas_calpersonprerunnew");
            person.set("name", file.getString("person.name"));
            person.set("empnumber", file.getString("employee.empnumber"));
            person.set("filenumber", file.getString("number"));
            ids.add(DataStore.get().save(person));
        }
        return ids;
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

    /** The code of the person lock the task holds, or null. */
    public static String checkLock(Long taskId) {
        return LOCKS.get(taskId);
    }

    /** The salary files (boid) of the task's calculation persons. */
    public static List<Long> getFileIdsByTask(Long taskId) {
        return QueryServiceHelper.query("hsas_calperson", "salaryfile.id", new QFilter("caltask.id", "=", taskId).toArray())
            .stream().map(p -> p.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    /** The salary files already in a task of the same payroll group, period and task type. */
    public static List<Long> getSamePeriodFileIdsByTask(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("hsas_calpayrolltask", "payrollgroup.id,period.id,tasktype",
            new QFilter("id", "=", taskId).toArray());
        List<Long> taskIds = QueryServiceHelper.query("hsas_calpayrolltask", "id",
            new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id")).and("period.id", "=", task.getLong("period.id"))
                .and("tasktype", "=", task.getString("tasktype")).toArray())
            .stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        return QueryServiceHelper.query("hsas_calperson", "salaryfile.id", new QFilter("caltask.id", "in", taskIds).toArray())
            .stream().map(p -> p.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    /** The add-person progress dialog of the task on that view. */
    public static void showAddPersonProgress(Long taskId, String name, IFormView view, boolean isAuto, boolean isExc) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calpersonaddprogress");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("taskId", taskId);
        show.setCustomParam("name", name);
        show.setCustomParam("isAuto", isAuto);
        show.setCustomParam("isExc", isExc);
        view.showForm(show);
    }
}
