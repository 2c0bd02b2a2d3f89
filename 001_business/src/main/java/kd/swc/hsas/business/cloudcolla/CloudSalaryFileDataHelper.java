/*
 * Single shared helper for the collaboration salary-file flow. It picks the current row of a
 * mapped entity and finds the salary file covering a date for a job record or an employee. It
 * saves files in the ways the flow needs: insert, confirm change, end-date change or adding an org
 * team entry. Save methods append reasons for skipped files to the caller's result list instead of
 * throwing.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 云协同薪资档案数据：查询当前数据、匹配档案，按保存方式保存档案
 */
public class CloudSalaryFileDataHelper {

    private CloudSalaryFileDataHelper() {}

    /**
     * The holder class creates the single instance on the first getInstance call, relying on Java
     * class initialisation for thread-safe creation.
     */
    private static class Load {
        private static final CloudSalaryFileDataHelper INSTANCE = new CloudSalaryFileDataHelper();
    }

    public static CloudSalaryFileDataHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 该实体的当前版本数据，无当前版本标记时取第一条；无数据时为 null
     */
    public DynamicObject getCurrentEntity(Map<String, List<DynamicObject>> datas, String entityName) {
        // A null map, or an entity name with no rows, gives null rather than an exception.
        List<DynamicObject> rows = datas == null ? null : datas.get(entityName);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        // Example: rows [a (not current), b (current)] return b; when no row is current, a, the
        // first row, is returned.
        return rows.stream().filter(row -> row.getBoolean("iscurrentversion")).findFirst().orElse(rows.get(0));
    }

    /**
     * 任职经历在该日期发薪期间内的薪资档案（isAudit 时只取已审核的）
     */
    public DynamicObject getSalaryFileByDepEmpAndDate(long depEmpId, Date date, boolean isAudit) {
        // Starts from the filters that SalaryFileServiceHelper builds for the job record and date,
        // then optionally narrows them to status C.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(SalaryFileServiceHelper.matchFilter(depEmpId, date)));
        if (isAudit) {
            filters.add(new QFilter("status", "=", "C"));
        }
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query(filters.toArray(new QFilter[0]));
        // When several files match, the first one returned is used; no match gives null.
        return files.length == 0 ? null : files[0];
    }

    /**
     * 计薪人员在该日期发薪期间内的已审核薪资档案
     */
    public DynamicObject getSalaryFileByEmployeeAndDate(long employeeId, Date date) {
        // The file must be status C and start paying on or before the date. It must also either
        // have no end date or end on or after it; for example, a file with no end date matches any
        // date after its start.
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query(new QFilter[]{
                new QFilter("employee.id", "=", employeeId), new QFilter("status", "=", "C"),
                new QFilter("startpaydate", "<=", date),
                new QFilter("endpaydate", "is null", null).or(new QFilter("endpaydate", ">=", date))});
        return files.length == 0 ? null : files[0];
    }

    /**
     * 新增：未匹配到算薪方案的档案不保存，记录原因
     */
    public void insertSalaryData(List<DynamicObject> salaryFiles, List<String> result) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salaryfile");
        for (DynamicObject salaryFile : salaryFiles) {
            // A file without a payroll group is reported by number and skipped, while the others
            // are still saved one by one.
            if (salaryFile.getDynamicObject("payrollgroup") == null) {
                result.add(ResManager.loadKDString("薪资档案{0}未匹配到算薪方案，无法新增。", "CloudSalaryFileDataHelper_0",
                        "swc-hsas-business", salaryFile.getString("number")));
                continue;
            }
            // Each inserted file is set to status C before it is saved.
            salaryFile.set("status", "C");
            orm.saveOne(salaryFile);
        }
    }

    /**
     * 确认变动：保存已按规则结果更新的档案
     */
    public void confirmChangeSalaryData(List<DynamicObject> salaryFiles, List<String> result) {
        // Saves all the files in one call; nothing is added to result here.
        new SWCDataServiceHelper("hsas_salaryfile").save(salaryFiles.toArray(new DynamicObject[0]));
    }

    /**
     * 修改发薪结束日期：早于发薪开始日期时不修改，记录原因
     */
    public void updatePayDateSalaryData(List<CollaSalaryFileDataEntity> datas, List<String> result) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salaryfile");
        for (CollaSalaryFileDataEntity data : datas) {
            DynamicObject salaryFile = data.getSalaryFile();
            Date startDate = salaryFile.getDate("startpaydate");
            // The check runs only when a start date exists: an end date equal to the start passes,
            // while one a day earlier is rejected and reported with the formatted date.
            if (startDate != null && data.getPayEndDate().before(startDate)) {
                result.add(ResManager.loadKDString("薪资档案{0}的发薪结束日期{1}早于发薪开始日期，无法修改。",
                        "CloudSalaryFileDataHelper_1", "swc-hsas-business", salaryFile.getString("number"),
                        SWCDateTimeUtils.formatDate(data.getPayEndDate())));
                continue;
            }
            // Files that pass get the new end date and are saved one at a time.
            salaryFile.set("endpaydate", data.getPayEndDate());
            orm.saveOne(salaryFile);
        }
    }

    /**
     * 新增组织团队：任职经历加入档案的组织团队分录（已有则不重复）
     */
    public void addOrgTeamSalaryData(List<CollaSalaryFileDataEntity> datas, List<String> result) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salaryfile");
        for (CollaSalaryFileDataEntity data : datas) {
            DynamicObject salaryFile = data.getSalaryFile();
            long depEmpId = data.getDepEmp().getLong("id");
            DynamicObjectCollection orgTeams = salaryFile.getDynamicObjectCollection("orgteamentry");
            // Matching is by job record id, so a file that already lists the record is left
            // unchanged and not saved.
            if (orgTeams.stream().noneMatch(row -> row.getLong("depemp.id") == depEmpId)) {
                DynamicObject orgTeam = orgTeams.addNew();
                orgTeam.set("depemp", depEmpId);
                // The new entry starts on the job record's own start date.
                orgTeam.set("startdate", data.getDepEmp().getDate("startdate"));
                orm.saveOne(salaryFile);
            }
        }
    }
}
