/*
 * Builds the show parameters and column metadata for a payroll task's salary detail result page. A
 * template F7 is filtered to templates of the task's payroll group, and the chosen template then
 * opens the list page, whose page id is tied to a cached template id. The template's payroll-list
 * fields and its salary items are read into ordered maps. getExportHeaders merges those maps with
 * the two fixed columns to form the export headers, and the export and service code read the item
 * maps by unique code, seq, showType and scale.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算结果明细页
 */
public class SalaryDetailResultListHelper {
    /**
     * 打开核算任务按计算结果模板展示的明细页，核算任务不存在时返回null
     */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String pageId) {
        // An unknown task stops here and null is returned in place of a page; getCalTableListForm
        // passes that null on unchanged.
        if (!new SWCDataServiceHelper("hsas_calpayrolltask").isExists(calTaskId)) {
            return null;
        }
        ListShowParameter show = new ListShowParameter();
        show.setFormId("hsas_calresultdetail");
        show.setBillFormId("hsas_calperson");
        show.setCustomParam("payrolltaskdataid", calTaskId);
        show.setCustomParam("pageType", "salaryDetailResultPage");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calResultTplId", calResultTplId);
        show.setCustomParam("calTaskId", calTaskId);
        // The page id joins parent page, task and template, so each task and template pair gets
        // its own tab id and cache key, and opening the same pair again yields the same id.
        show.setPageId(pageId + "_" + calTaskId + "_" + calResultTplId);
        // 明细页按页面标识从缓存取模板
        SWCAppCache.get("hsas_calresulttpl_appcache").put(show.getPageId() + "_calResultTplCache", calResultTplId);
        return show;
    }

    /**
     * 核算任务所在薪资核算组下已审核、已启用且已生效的薪资明细结果模板
     */
    public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // A missing task or one without a payroll group returns null rather than an empty
        // collection, so callers must check for null.
        if (task == null || task.getDynamicObject("payrollgroup") == null) {
            return null;
        }
        // Template selection is delegated to CalResultTplAddItemServiceHelper, which receives the
        // id of the task's payroll group.
        return new CalResultTplAddItemServiceHelper().getCalResultTpl(task.getDynamicObject("payrollgroup").getLong("id"));
    }

    private static QFilter getCalResultTplFilter(long payRollGroupId) {
        // Matches templates whose multi-valued payroll groups include the given group.
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        // Only templates whose bsed is not after the current date value qualify, and status C with
        // enable 1 narrows the list further.
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return filter;
    }

    /**
     * 选择薪资明细结果模板的F7，默认模板预先选中
     */
    public static ListShowParameter openCalResultTplPage(Long calTaskId, DynamicObjectCollection calResultTplInfos) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        if (task == null || task.getDynamicObject("payrollgroup") == null) {
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // The first template with a non-empty isdefault is preselected; if no template is flagged,
        // nothing is preselected.
        for (DynamicObject tpl : calResultTplInfos) {
            if (SWCStringUtils.isNotEmpty(tpl.getString("isdefault"))) {
                showParameter.setSelectedRow(tpl.getLong("id"));
                break;
            }
        }
        showParameter.setBillFormId("hsas_calresulttpl");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("选择模板", "SalaryDetailResultListHelper_0", "swc-hsas-business"));
        // The F7 list applies the group, date, status and enable filter by itself, apart from the
        // collection passed in, which is used only to pick the preselected row.
        showParameter.setListFilterParameter(new ListFilterParameter(
            Collections.singletonList(getCalResultTplFilter(task.getDynamicObject("payrollgroup").getLong("id"))), null));
        // Lookup mode with multi-select off returns at most one chosen template to the caller.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        return showParameter;
    }

    /**
     * 按计算结果模板查看核算任务的核算名单列表
     */
    public FormShowParameter getCalTableListForm(String parentPageId, Long calTaskId, Long calResultTplId) {
        FormShowParameter showParameter = openCalResultDetailPage(calResultTplId, calTaskId, parentPageId);
        if (showParameter != null) {
            // The parent page id is set only when a page was built; a null result is returned as
            // it is.
            showParameter.setParentPageId(parentPageId);
        }
        return showParameter;
    }

    /**
     * 固定显示的列：档案编号、姓名
     */
    public Map<String, String> getFixedCloum() {
        // A LinkedHashMap keeps file number ahead of name, and that is the order the fixed columns
        // take in the export headers.
        Map<String, String> fixed = new LinkedHashMap<>(4);
        fixed.put("filenumber", ResManager.loadKDString("档案编号", "SalaryDetailResultListHelper_1", "swc-hsas-business"));
        fixed.put("name", ResManager.loadKDString("姓名", "SalaryDetailResultListHelper_2", "swc-hsas-business"));
        return fixed;
    }

    /**
     * 模板的核算名单字段：字段 -> 别名（无别名取字段名）
     */
    public Map<String, String> getCalPersonListInfo(Long calResultTplId, IFormView view) {
        // Insertion order follows the template's payrolllist rows, and that order becomes the
        // column order after the fixed columns.
        Map<String, String> info = new LinkedHashMap<>(16);
        DynamicObject tpl = new SWCDataServiceHelper("hsas_calresulttpl").queryOne(calResultTplId);
        if (tpl == null) {
            return info;
        }
        for (DynamicObject row : tpl.getDynamicObjectCollection("payrolllist")) {
            String alias = row.getString("alias");
            // A later row with the same field replaces the display name but keeps the first row's
            // position.
            info.put(row.getString("field"), SWCStringUtils.isEmpty(alias) ? row.getString("fieldname") : alias);
        }
        return info;
    }

    public ListColumn createListColumn(String key, String name, int seq) {
        ListColumn column = new ListColumn();
        column.setCaption(new LocaleString(name));
        column.setKey(key);
        column.setListFieldKey(key);
        column.setSeq(seq);
        return column;
    }

    /**
     * 模板中的薪资项目：唯一编码 -> 项目信息（名称、顺序、数据类型、精度、是否发放项、是否应发/实发合计）
     */
    public Map<String, Map<String, Object>> getCalResultTplInfo(Long calResultTplId, IFormView view, Long calTaskId) {
        // A missing template gives an empty map rather than null, so callers iterate over nothing.
        Map<String, Map<String, Object>> info = new LinkedHashMap<>(16);
        DynamicObject tpl = new SWCDataServiceHelper("hsas_calresulttpl").queryOne(calResultTplId);
        if (tpl == null) {
            return info;
        }
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("resultlist");
        List<String> codes = new ArrayList<>(rows.size());
        // Unique codes are gathered first so that every salary item loads in one query instead of
        // one query per template row.
        rows.forEach(row -> codes.add(row.getString("itemunicodeid")));
        Map<String, DynamicObject> items = new HashMap<>(16);
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query(
            "id,uniquecode,name,ispayoutitem,datatype.name,datatype.storagetype,dataprecision.scale",
            new QFilter[] {new QFilter("uniquecode", "in", codes)})) {
            // Keyed by uniquecode so each item can be matched against the itemunicodeid of the
            // template rows.
            items.put(item.getString("uniquecode"), item);
        }
        DynamicObject task = getTaskInfo(calTaskId);
        // Without a task or a calculation rule, no item is flagged as total or net salary.
        DynamicObject calRule = task == null ? null : task.getDynamicObject("calrulev");
        int seq = 0;
        for (DynamicObject row : rows) {
            DynamicObject item = items.get(row.getString("itemunicodeid"));
            // A template row whose item was not found is dropped without using up a seq number, so
            // seq stays dense: rows A, missing B, C give A seq 0 and C seq 1.
            if (item == null) {
                continue;
            }
            Map<String, Object> itemMap = new HashMap<>(16);
            String alias = row.getString("resultalias");
            itemMap.put("itemId", item.getLong("id"));
            itemMap.put("uniquecode", item.getString("uniquecode"));
            itemMap.put("name", SWCStringUtils.isEmpty(alias) ? item.getString("name") : alias);
            // seq fixes the item order used by getExportHeaders.
            itemMap.put("seq", seq++);
            itemMap.put("dataType", item.getString("datatype.storagetype"));
            // dataType and showType both hold the storage type; showType is the entry the export
            // and service code compare with SWCShowType codes.
            itemMap.put("showType", item.getString("datatype.storagetype"));
            itemMap.put("dataTypeName", item.getString("datatype.name"));
            itemMap.put("scale", item.getInt("dataprecision.scale"));
            itemMap.put("ispayoutitem", item.getBoolean("ispayoutitem"));
            // Flags the item when its id equals the rule's total salary item id; the net salary
            // flag on the next line works the same way.
            itemMap.put("istotalsalary", calRule != null && calRule.getLong("totalsalary.id") == item.getLong("id"));
            itemMap.put("isnetsalary", calRule != null && calRule.getLong("netsalary.id") == item.getLong("id"));
            info.put(item.getString("uniquecode"), itemMap);
        }
        return info;
    }

    public DynamicObject getTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /**
     * 薪资核算组版本对应的薪资核算组
     */
    public long getPayGroupIdByVid(long payRollGroupVid) {
        // Queries hsas_payrollgrp by the version id, selecting boid; when no row comes back or
        // boid is 0, the version id itself is returned as the group id.
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("boid", payRollGroupVid);
        return version == null || version.getLong("boid") == 0L ? payRollGroupVid : version.getLong("boid");
    }

    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        // Uses the same filter as the F7 list but returns only id and name.
        return new SWCDataServiceHelper("hsas_calresulttpl").queryOriginalCollection("id,name",
            new QFilter[] {getCalResultTplFilter(payRollGroupId)});
    }

    /**
     * 引出表头：固定列、模板的核算名单字段、薪资项目（按模板顺序）
     */
    public Map<String, String> getExportHeaders(Long calResultTplId, String pageId, boolean onlyItems,
        Map<String, Map<String, Object>> gridItemInfo, Map<String, String> calPersonInfo) {
        Map<String, String> headers = new LinkedHashMap<>(16);
        // onlyItems skips the fixed and person-list columns, leaving only salary items in the
        // headers.
        if (!onlyItems) {
            for (Map.Entry<String, String> fixed : getFixedCloum().entrySet()) {
                // A template field with the same key as a fixed column renames that fixed column
                // instead of adding a second one.
                String alias = calPersonInfo.get(fixed.getKey());
                headers.put(fixed.getKey(), SWCStringUtils.isEmpty(alias) ? fixed.getValue() : alias);
            }
            // putIfAbsent leaves the fixed columns in place, so a fixed key that also appears in
            // calPersonInfo is neither moved nor repeated.
            calPersonInfo.forEach(headers::putIfAbsent);
        }
        List<Map<String, Object>> items = new ArrayList<>(gridItemInfo.values());
        // Items are sorted by seq, so header order matches the template even when gridItemInfo is
        // unordered; seq must hold an Integer or the cast fails.
        items.sort((o1, o2) -> Integer.compare((int) o1.get("seq"), (int) o2.get("seq")));
        // A salary item whose unique code equals an earlier key replaces that header's name but
        // keeps its position.
        items.forEach(item -> headers.put((String) item.get("uniquecode"), (String) item.get("name")));
        return headers;
    }
}
