/*
 * Loads accumulators, calculation persons and salary files by their number fields into maps keyed
 * by number. The getHasPerms methods take those maps and keep the ids of records whose org is
 * among the orgs the permission service returns for the accumulation result entity. Accumulators
 * must also pass the data rule for the accumulation result's accumulator property. With all-org
 * permission, every record passes the org check.
 */
package kd.swc.hsas.business.accumulator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 累加结果引入的数据查询与权限校验：累加器、计薪人员、薪资档案按编码查询，再按累加结果的组织权限过滤
 */
public class AccResultPermService {
    private static final String APP_ID = "/UHMBBGZQ65X";
    private static final String ACC_RESULT = "hsas_accresult";
    private static final String PERM_VIEW = "47150e89000000ac";

    public Map<String, DynamicObject> getAccDataMap(Set<String> accNumberSet) {
        return queryByNumber("hsas_accumulator", "number", accNumberSet);
    }

    public Map<String, DynamicObject> getEmployeeDataMap(Set<String> empNumberSet) {
        return queryByNumber("hsas_employee", "empnumber", empNumberSet);
    }

    public Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        return queryByNumber("hsas_salaryfile", "number", fileNumberSet);
    }

    /**
     * 有权限的累加器：组织在累加结果的授权组织内，且满足累加器的数据规则
     */
    public Set<Long> getHasPermsAccDataSet(Map<String, DynamicObject> accDataMap) {
        Set<Long> ids = getHasPermsDataSet(accDataMap);
        // A null rule means no rule applies, so the org-filtered set is returned unchanged.
        QFilter dataRule = SWCPermissionServiceHelper.getDataRuleForBdProp(APP_ID, ACC_RESULT, "acc");
        if (dataRule != null) {
            // Ids are removed from the org-filtered set; e.g. accumulator 1 in a permitted org and
            // accumulator 2 in another give {1}, and if the rule rejects 1 the result is empty.
            accDataMap.values().stream().filter(acc -> !QFilter.testAll(acc, new QFilter[] {dataRule}))
                .forEach(acc -> ids.remove(acc.getLong("id")));
        }
        return ids;
    }

    public Set<Long> getHasPermsEmployeeDataSet(Map<String, DynamicObject> employeeMap) {
        return getHasPermsDataSet(employeeMap);
    }

    public Set<Long> getHasPermsSalaryFileDataSet(Map<String, DynamicObject> fileMap) {
        return getHasPermsDataSet(fileMap);
    }

    private Set<Long> getHasPermsDataSet(Map<String, DynamicObject> dataMap) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", APP_ID, ACC_RESULT, PERM_VIEW);
        Set<Long> ids = new HashSet<>(dataMap.size());
        for (DynamicObject data : dataMap.values()) {
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(data.getLong("org.id"))) {
                ids.add(data.getLong("id"));
            }
        }
        return ids;
    }

    private Map<String, DynamicObject> queryByNumber(String entity, String numberField, Set<String> numbers) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        DynamicObject[] objs = helper.query("", new QFilter[] {new QFilter(numberField, "in", numbers)});
        Map<String, DynamicObject> result = new HashMap<>(objs.length);
        for (DynamicObject obj : objs) {
            // If two records share a number, only the first one returned is kept; numbers with no
            // record are absent from the map.
            result.putIfAbsent(obj.getString(numberField), obj);
        }
        return result;
    }
}
