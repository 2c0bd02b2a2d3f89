/*
 * Static queries used when building pay settings for salary files. They read the file itself, its
 * payroll group's currency, an org and country's pay rule, a person's current bank cards and the
 * salary items of payroll groups, and build a person range. Each method reads stored records
 * through SWCDataServiceHelper and keeps no state.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资发放设置的数据查询
 */
public class PaySalarySettingHelper {

    public static DynamicObject querySalaryFileInfoById(Long salaryFileId) {
        return new SWCDataServiceHelper("hsas_salaryfile").loadSingle(salaryFileId);
    }

    /**
     * 薪资核算组的币别
     */
    public static DynamicObject getSalaryFileCalCurrency(long payRollGroupId) {
        // Only id and currency are loaded; a missing group gives null instead of an error.
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id,currency", payRollGroupId);
        return group == null ? null : group.getDynamicObject("currency");
    }

    /**
     * 组织与国家/地区下已审核且可用的发放规则
     */
    public static DynamicObject getAuditAndEnableData(Long orgId, Long countryId) {
        // All four conditions must hold: the given org and country, status C and enable 1.
        return new SWCDataServiceHelper("hsas_payaccountcfg").queryOne(new QFilter[]{new QFilter("org.id", "=", orgId),
                new QFilter("country.id", "=", countryId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }

    /**
     * 计薪人员当前的银行卡
     */
    public static List<DynamicObject> queryBankCardAllInfoByPersonId(Long personId) {
        // Copied into an ArrayList so the caller gets a list it can add to or remove from, unlike
        // the fixed-size Arrays.asList view.
        return new ArrayList<>(Arrays.asList(new SWCDataServiceHelper("hrpi_perbankcard").query(new QFilter[]{
                new QFilter("person.id", "=", personId), new QFilter("iscurrentversion", "=", Boolean.TRUE)})));
    }

    public static PersonRangeDTO getPersonFileInfo(Long personId, DynamicObject salaryFile) {
        PersonRangeDTO personRange = new PersonRangeDTO();
        personRange.setPersonId(personId);
        // The range carries the file's id and its employee group id next to the given person id.
        personRange.setSalaryFileId(salaryFile.getLong("id"));
        personRange.setEmpGroupId(salaryFile.getLong("empgroup.id"));
        return personRange;
    }

    /**
     * 薪资核算组与其薪资项目
     */
    public static Map<Long, List<Long>> getPayRollGroupAndItemMap(Set<Long> payRollGroupIds) {
        Map<Long, List<Long>> groupItems = new HashMap<>(payRollGroupIds.size());
        DynamicObject[] items = new SWCDataServiceHelper("hsas_payrollgrpitem").query("payrollgroup,salaryitem",
                new QFilter[]{new QFilter("payrollgroup.id", "in", payRollGroupIds)});
        for (DynamicObject item : items) {
            // Rows are grouped by payroll group: rows (g1,i1), (g1,i2) and (g2,i3) give
            // {g1:[i1,i2], g2:[i3]}. A group without items gets no key.
            groupItems.computeIfAbsent(item.getLong("payrollgroup.id"), k -> new ArrayList<>()).add(item.getLong("salaryitem.id"));
        }
        return groupItems;
    }
}
