package kd.swc.hsas.business.payrolltask.service;

import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Map;
import java.util.HashMap;
import java.util.Collections;
import java.util.Calendar;
import java.util.ArrayList;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.bos.permission.api.HasPermOrgResult;
import java.util.List;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务服务
 */
public class PayRollTaskService {
    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    /**
     * Limits the period field to the periods of the period type; an unknown period type is shown as an
     * error and returns true (invalid).
     */
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugin, Long periodTypeId) {
        // A null id is treated like a deleted period type. Returning true tells the caller to
        // stop, and the period filter is left unchanged.
        if (periodTypeId == null || !new SWCDataServiceHelper("hsas_periodtype").isExists(periodTypeId)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("薪资方案的期间类型不存在，请重新选择。",
                "PayRollTaskService_0", "swc-hsas-business", new Object[0]));
            return true;
        }
        BasedataEdit period = plugin.getView().getControl("period");
        period.setQFilter(new QFilter("periodtype", "=", periodTypeId));
        return false;
    }

    /** The payroll group's scene history in effect on the date, to pick one scene from. */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date date) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrpschis", false);
        // A record whose expiration date is unset stays in effect indefinitely from its effective
        // date.
        QFilter filter = new QFilter("payrollgroup", "=", payRollGrpId).and("effectivedate", "<=", date)
            .and(new QFilter("expirationdate", ">=", date).or(new QFilter("expirationdate", "is null", null)));
        showParameter.getListFilterParameter().getQFilters().add(filter);
        return showParameter;
    }

    /**
     * Limits payroll groups to the orgs the user may view payroll tasks of.
     */
    public static void setOrgAuthorFilter(List<QFilter> filters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_calpayrolltask",
            "47150e89000000ac");
        // With all-org permission no filter is added, so every org's groups pass.
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * The index of the first field whose referenced record no longer exists or is disabled; -1 when all are valid.
     */
    public int checkFieldValid(List<String> orderFieldList, DynamicObject dataEntity) {
        for (int i = 0; i < orderFieldList.size(); i++) {
            // Each key must contain a dot, e.g. "payrollgroup.id" gives "payrollgroup". Without
            // one, indexOf returns -1 and substring throws.
            String refField = orderFieldList.get(i).substring(0, orderFieldList.get(i).indexOf('.'));
            DynamicObject ref = dataEntity.getDynamicObject(refField);
            // An empty reference counts as invalid, so its index is returned.
            if (ref == null) {
                return i;
            }
            // The record is queried again from storage, so one deleted or disabled since it was
            // picked is caught.
            DynamicObject stored = new SWCDataServiceHelper(ref.getDynamicObjectType().getName()).queryOne(ref.getPkValue());
            if (stored == null || "0".equals(stored.getString("enable"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The task's calculation list view must still exist; else the group's index after the fields.
     */
    public int checkCalListViewValid(DynamicObject dataEntity, int startIndex) {
        // Unlike checkFieldValid, an empty list view passes here. Only a view that has been
        // removed fails.
        DynamicObject listView = dataEntity.getDynamicObject("callistviewv");
        if (listView != null && !new SWCDataServiceHelper("hsas_callistview").isExists(listView.getPkValue())) {
            // Returning startIndex gives the list-view error the position after the field errors,
            // e.g. 7 when there are seven fields.
            return startIndex;
        }
        return -1;
    }

    public Map<String, String> getFieldErrMsgWhenCopyMap() {
        Map<String, String> map = new HashMap<>(16);
        // Resource ids follow array order, PayRollTaskService_1 to _9, so inserting a row shifts
        // the ids of every later row.
        String[][] texts = {{"payrollgroup.id", "薪资核算组已不可用，请重新选择。"}, {"payrollgroupv.id", "薪资核算组版本已失效，请重新选择。"},
            {"payrollscene.id", "薪资核算场景已不可用，请重新选择。"}, {"payrollscenev.id", "薪资核算场景版本已失效，请重新选择。"},
            {"calrule.id", "计算规则已不可用，请重新选择核算场景。"}, {"periodtype.id", "期间类型已不可用，请重新选择核算场景。"},
            {"callistrule.id", "核算名单规则已不可用，请重新选择核算场景。"},
            {CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP, "薪资核算组的核算列表视图已不可用，请重新选择。"},
            {CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE, "核算场景的核算列表视图已不可用，请重新选择。"}};
        for (int i = 0; i < texts.length; i++) {
            map.put(texts[i][0], ResManager.loadKDString(texts[i][1], "PayRollTaskService_" + (i + 1), "swc-hsas-business"));
        }
        return map;
    }

    /** The payroll group, scene and period of a task as one key; null without a task. */
    public String getPayRollGrpSceneAndPeriodKey(DynamicObject task) {
        if (task == null) {
            return null;
        }
        // For example, group 12, scene 34 and period 56 give "12_34_56". Unset references appear
        // as 0.
        return task.getLong("payrollgroup.id") + "_" + task.getLong("payrollscene.id") + "_" + task.getLong("period.id");
    }

    /** The task's calculation count: one more than the saved tasks of the same group, scene and period. */
    public String getCalCount(DynamicObject task) {
        // A task without a period has no count yet.
        if (task.getLong("period.id") == 0L) {
            return null;
        }
        QFilter filter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"))
            .and("payrollscene.id", "=", task.getLong("payrollscene.id")).and("period.id", "=", task.getLong("period.id"))
            .and("id", "!=", task.getPkValue());
        return String.valueOf(new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter[] {filter}) + 1);
    }

    public Long getFieldPkId(DynamicObject refObj) {
        return refObj == null ? null : getPkId(refObj.getPkValue());
    }

    public Long getDyObjFieldId(DynamicObject dyObj, String field) {
        return dyObj == null ? null : getFieldPkId(dyObj.getDynamicObject(field));
    }

    /** A saved record's id; null for an unsaved one. */
    public Long getPkId(Object pkValue) {
        // Id 0 marks a record that has not been saved.
        if (pkValue == null || Long.valueOf(0L).equals(pkValue)) {
            return null;
        }
        // The cast requires Long primary keys. Any other key type throws ClassCastException.
        return (Long) pkValue;
    }

    /** The calculation list rule must have a version in effect on the date; else the error. */
    public String checkCalListRuleV(Long calListRuleId, Date date) {
        // Uses the same effective-range rule as the group version: bsed on or before the date,
        // bsled on or after it or unset.
        QFilter filter = new QFilter("boid", "=", calListRuleId).and("bsed", "<=", date)
            .and(new QFilter("bsled", ">=", date).or(QFilter.isNull("bsled")));
        if (new SWCDataServiceHelper("hsas_callistrule").isExists(filter.toArray())) {
            return null;
        }
        return ResManager.loadKDString("核算场景的核算名单规则在期间结束日期没有生效的版本，请重新选择期间。", "PayRollTaskService_10",
            "swc-hsas-business");
    }

    /** The period's dates, year and month, and the calculation rule's version in effect at the period's end. */
    public void setDateAboutPeriodAndCalRuleV(IFormView view, DynamicObject period, long calRuleId) {
        IDataModel model = view.getModel();
        model.setValue("STARTDATE", period.getDate("startdate"));
        model.setValue("ENDDATE", period.getDate("enddate"));
        model.setValue("payrolldate", period.getDate("perioddate"));
        model.setValue("exratedate", period.getDate("ratedate"));
        model.setValue("paydate", period.getDate("paydate"));
        Calendar calendar = Calendar.getInstance();
        // Without a period date, year and month keep their previous values.
        if (period.getDate("perioddate") != null) {
            calendar.setTime(period.getDate("perioddate"));
            model.setValue("payrollyear", calendar.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, so January (0) is stored as 1.
            model.setValue("payrollmonth", calendar.get(Calendar.MONTH) + 1);
        }
        // The version is the one in effect at the period's end date. When ranges overlap, the
        // latest bsed wins.
        QFilter filter = new QFilter("boid", "=", calRuleId).and("bsed", "<=", period.getDate("enddate"))
            .and(new QFilter("bsled", ">=", period.getDate("enddate")).or(QFilter.isNull("bsled")));
        DynamicObject calRuleV = new SWCDataServiceHelper("hsas_calrule").queryOne("id", filter.toArray(), "bsed desc");
        // With no version in effect the field is cleared, not left at the old version.
        model.setValue("calrulev", calRuleV == null ? null : calRuleV.getLong("id"));
        view.setEnable(Boolean.TRUE, "calrulev");
    }

    /** Scene name, period name and the count, e.g. 月薪2026-01第1次. */
    public String getCalPayRollTaskDefaultName(DynamicObject task) {
        DynamicObject scene = task.getDynamicObject("payrollscene");
        DynamicObject period = task.getDynamicObject("period");
        if (scene == null || period == null) {
            // Returns an empty name, not null, so callers can concatenate without a check.
            return "";
        }
        return scene.getString("name") + period.getString("name")
            + ResManager.loadKDString("第{0}次", "PayRollTaskService_11", "swc-hsas-business", task.getString("calcount"));
    }

    /**
     * The scene record's payroll group, scene and period type by field; the errors when the record is gone.
     */
    public static Object checkAndGetPayRollGroupInfo(Long payRollGrpSceneHisId) {
        // The return type varies: a Map on success, a one-element message list on failure. Callers
        // must tell them apart with instanceof.
        Map<String, Long> info = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(payRollGrpSceneHisId);
        if (info == null) {
            return Collections.singletonList(ResManager.loadKDString("所选核算场景记录已不存在，请重新选择。",
                "PayRollTaskService_12", "swc-hsas-business"));
        }
        return info;
    }

    /** A saved task whose new rule version no longer allows result cover on items with cover data. */
    public boolean checkResultCoverChanged(long calTaskId, long calRuleVid) {
        // Id 0 is an unsaved task, which has no stored rule version to compare against.
        if (calTaskId == 0L) {
            return false;
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("calrulev.id", calTaskId);
        // An unchanged rule version needs no check.
        if (task == null || task.getLong("calrulev.id") == calRuleVid) {
            return false;
        }
        List<Long> itemIds = new ArrayList<>(10);
        DynamicObject calRuleV = new SWCDataServiceHelper("hsas_calrule").queryOne(calRuleVid);
        if (calRuleV != null) {
            for (DynamicObject row : calRuleV.getDynamicObjectCollection("calruleitementry")) {
                // Only items whose cover is not allowed can conflict with existing cover data.
                if (!row.getBoolean("allowcover")) {
                    itemIds.add(row.getLong("salaryitem.id"));
                }
            }
        }
        // An empty item list skips the cover-data query entirely.
        if (itemIds.isEmpty() || !new SWCDataServiceHelper("hsas_calresultcoverdata").isExists(coverDataFilter(calTaskId, itemIds))) {
            return false;
        }
        // The item ids are cached under task-specific keys so they can be read after this returns
        // true.
        SWCAppCache.get(String.format("cal_task_check_value_cache_key_%s", calTaskId))
            .put(String.format("cal_task_check_cache_key_%s", calTaskId), itemIds);
        return true;
    }

    /** Deletes the task's result cover data of the items. */
    public void deleteItemCoverData(long calTaskId, List<Long> itemIds) {
        new SWCDataServiceHelper("hsas_calresultcoverdata").deleteByFilter(coverDataFilter(calTaskId, itemIds));
    }

    /** The cover data of the task's calculation persons on the items. */
    private QFilter[] coverDataFilter(long calTaskId, List<Long> itemIds) {
        // A task with no calculation persons gives an empty id list, so no cover data matches.
        List<Long> calPersonIds = new ArrayList<>(16);
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            calPersonIds.add(calPerson.getLong("id"));
        }
        return new QFilter[] {new QFilter("calperson", "in", calPersonIds).and("salaryitem.id", "in", itemIds)};
    }

    /**
     * Adds the payroll group's addable persons to the task in the background; the code of the person lock
     * held when another person operation runs.
     */
    public String autoAddCalPerson(Long calTaskId) {
        List<Long> fileVids = CalPersonHelper.getCouldAddFileVids(calTaskId);
        // Progress is cached before the service is called. Total and remain both start at the
        // number of files handed to it.
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setTotal(fileVids.size());
        progress.setRemain(fileVids.size());
        progress.setStartDate(new Date());
        progress.setStatus(0);
        SWCAppCache.get("hsas").put(String.format("cache_addperson_key_%s", calTaskId), progress);
        return (String) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "addCalPerson",
            new Object[] {calTaskId, fileVids, false});
    }

    /** The stored task may be modified only while created or uncalculated; else the error. */
    public String checkAllowModified(Long calTaskId, Boolean isAllModify) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("taskstatus", calTaskId);
        // A task that is missing has a null status and gets the same error as a task already
        // calculating.
        String status = task == null ? null : task.getString("taskstatus");
        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(status) || CalPayrollTaskStateEnum.UNCAL.getCode().equals(status)) {
            return null;
        }
        return ResManager.loadKDString("核算任务已开始计算，不允许修改。", "PayRollTaskService_13", "swc-hsas-business");
    }

    /** The rule version holds a net pay item (its net salary item is among its items). */
    public boolean verifyHasPayoutItem(DynamicObject calRuleV) {
        // The rule is reloaded from storage. A rule with no net salary item never counts as having
        // one.
        DynamicObject stored = new SWCDataServiceHelper("hsas_calrule").queryOne(calRuleV.getPkValue());
        if (stored == null || stored.getDynamicObject("netsalary") == null) {
            return false;
        }
        long netSalaryId = stored.getLong("netsalary.id");
        for (DynamicObject row : stored.getDynamicObjectCollection("calruleitementry")) {
            if (row.getLong("salaryitem.id") == netSalaryId) {
                return true;
            }
        }
        return false;
    }
}
