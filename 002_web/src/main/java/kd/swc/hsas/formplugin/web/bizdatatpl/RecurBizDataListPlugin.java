/*
 * Drives the list page for recurring business data (entity hsas_recurbizdata): it narrows the list
 * by passed-in ids, a month/year quick filter and permission rules, and it runs reject, abandon
 * and end-date update through confirmation dialogs. Each of these three operations runs twice. The
 * first attempt in beforeDoOperation is cancelled and opens a hsas_bizdataopconfirm dialog,
 * storing the selected ids in an app cache region named after the page id. closedCallBack then
 * re-invokes the operation with a callback_invoke option so the second pass runs for real.
 * Updating the end date adds one more step: a date-entry dialog and then a count confirmation
 * dialog.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 * 周期业务数据列表插件
 */
public class RecurBizDataListPlugin extends SWCDataBaseList {

    /**
     * Option variable set by closedCallBack on re-invoked operations; beforeDoOperation returns
     * early when it is present so the operation is not intercepted a second time.
     */
    private static final String CALLBACK_INVOKE = "callback_invoke";
    private static final Log LOGGER = LogFactory.getLog(RecurBizDataListPlugin.class);
    /**
     * Prefix joined with the view's page id, so each open list page has its own cache region for
     * the id lists handed to the confirmation dialogs and the re-invoked operations.
     */
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";

    @Override
    public void initialize() {
        super.initialize();
        // Callers may open this list with a custom parameter of record ids to show; it is copied
        // as JSON into the page cache so setFilter can apply it.
        List<Long> filterIdList = (List) this.getView().getFormShowParameter().getCustomParam("filterIdList");
        if (filterIdList != null) {
            try {
                this.getPageCache().put("filterIdList", JSONUtils.toString(filterIdList));
            } catch (IOException e) {
                LOGGER.error("filterIdList序列化失败", e);
            }
        }
        // The parameter is cleared whether or not it was present, so the ids reach setFilter only
        // through the page cache entry, which setFilter removes after reading.
        this.getView().getFormShowParameter().setCustomParam("filterIdList", null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // tryGetVariableValue reports whether the variable exists; only closedCallBack sets it, so
        // a re-invoked reject/abandon/update skips the dialog branches and continues as a normal
        // operation.
        if (source.getOption().tryGetVariableValue("callback_invoke", new RefObject())) {
            return;
        }
        switch (operateKey) {
            // The three donothing operations are always cancelled on the first pass; the doXxx
            // methods validate the selection and open the confirmation dialog instead.
            case "donothing_reject":
                args.setCancel(true);
                doReject();
                break;
            case "donothing_updatebsled":
                args.setCancel(true);
                doUpdateBsled();
                break;
            case "donothing_abandon":
                args.setCancel(true);
                doAbandon();
                break;
            case "submit":
                // Marks a submit started from this list as not coming from an import, for the
                // operation's own handlers to read.
                source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
                break;
            case "audit":
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // The cast assumes every selected row's primary key is a Long.
                List<Long> auditBizDataIdList = new ArrayList<>(listSelectedData.size());
                for (ListSelectedRow row : listSelectedData) {
                    auditBizDataIdList.add((Long) row.getPrimaryKeyValue());
                }
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
                QFilter filter = new QFilter("id", "in", auditBizDataIdList);
                BizDataHelper helper = new BizDataHelper();
                DynamicObject[] bizDataColl = helper.getBizDataColl(serviceHelper, filter);
                // Records are reloaded from the database by id, so the check below sees stored
                // values and not just what the list row shows.
                List<DynamicObject> auditBizDataList = Arrays.asList(bizDataColl);
                // 重新排序
                helper.sortListData(auditBizDataList);
                // 同一档案同一循环项目只能选择一条数据
                List<List<DynamicObject>> samePersonSameItemBizList = helper.getSamePersonSameItemBizDatas(auditBizDataList);
                // The audit is cancelled when the helper returns more than one group from the
                // sorted records; the message asks the user to audit one record per file and item
                // at a time, earliest effective date first.
                if (samePersonSameItemBizList.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("批量审核数据时，同一档案同一循环项目请每次只选择一条数据，根据生效日期由早到晚依次选择进行审核。", "RecurBizDataListPlugin_01",
                            "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null result or one with no successful primary keys leaves the list untouched,
        // including the cancelled first pass of the donothing operations.
        if (args.getOperationResult() == null || args.getOperationResult().getSuccessPkIds().isEmpty()) {
            return;
        }
        String operateKey = args.getOperateKey();
        FormOperate op = (FormOperate) args.getSource();

        switch (operateKey) {
            case "donothing_abandon":
            case "donothing_reject":
            case "donothing_updatebsled":
                ((IEntityOperate) op).setCancelRefresh(false);

                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Return data is read as a string map; a dialog closed without an "ok" operate value, or
        // with no data, does nothing.
        Map<String, String> rsMap = (Map) closedCallBackEvent.getReturnData();

        if (rsMap != null && "ok".equals(rsMap.get("operate"))) {
            OperateOption option = OperateOption.create();
            // The current user, page id, recurring flag and the callback_invoke marker go to the
            // operation's server side; the page id lets it find the cache region filled by
            // doReject, doAbandon or doUpdateBsledConfirm.
            option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            option.setVariableValue("pageId", this.getView().getPageId());
            option.setVariableValue("isRecur", "Y");
            option.setVariableValue("callback_invoke", "true");
            if (SWCStringUtils.equals(actionId, "donothing_reject")) {
                option.setVariableValue("opreason", rsMap.get("opreason"));
                this.getView().invokeOperation("donothing_reject", option);
            } else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
                option.setVariableValue("opreason", rsMap.get("opreason"));
                this.getView().invokeOperation("donothing_abandon", option);
            } else if (SWCStringUtils.equals(actionId, "donothing_updatebsled")) {
                // The date-entry dialog returns the new end date as a string; it is checked and
                // filtered in a second confirmation step before any operation runs.
                String updateBsled = rsMap.get("updatebsled");
                this.doUpdateBsledConfirm(updateBsled);
            } else if (SWCStringUtils.equals("updateBsledConfirm", actionId)) {
                // Final step of the end-date flow: the ids and date are already in the app cache,
                // so only the option is passed.
                this.getView().invokeOperation("donothing_updatebsled", option);
            }
        }

    }

    /**
     * 设置列表过滤条件：指定ID、月年快速过滤及数据权限
     */
    @Override
    public void setFilter(SetFilterEvent event) {

        // 若传入了过滤ID，列表中仅展示对应的数据
        String filterIdListStr = this.getView().getPageCache().get("filterIdList");
        // When ids were passed in, all filters built so far are dropped so the list shows only
        // those ids, and the cache entry is removed so later refreshes use the normal filters
        // again.
        if (SWCStringUtils.isNotEmpty(filterIdListStr)) {
            event.getQFilters().clear();
            this.getPageCache().put("filterIdList", null);
            List<Long> filterIdList = null;
            try {
                filterIdList = (List) JSONUtils.cast(filterIdListStr, List.class);
            } catch (IOException ioException) {
                LOGGER.error("filterIdList反序列化失败", ioException);
            }

            // If deserialization fails or the list is empty, no id filter is added; only the quick
            // and permission filters below then limit the list.
            if (CollectionUtils.isNotEmpty(filterIdList)) {
                event.getQFilters().add(new QFilter("id", "in", filterIdList));
            }
        }

        // 月、年快速过滤
        List<QFilter> qFilterList = event.getQFilters();
        Iterator<QFilter> iterator = qFilterList.iterator();
        QFilter newFilter = null;
        BizDataHelper helper = new BizDataHelper();
        // Every monthandyearoption filter is removed and replaced by one filter built by the
        // helper; if several are present, only the value of the last one is used.
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (filter == null) {
                continue;
            }
            String propertyName = filter.getProperty();
            Boolean isRecur = Boolean.TRUE;
            if (SWCStringUtils.equals("monthandyearoption", propertyName)) {
                newFilter = helper.buildMonthAndYearsFilter(filter.getValue(), isRecur);
                // Removing through the iterator avoids ConcurrentModificationException; the
                // replacement is added only after the loop for the same reason.
                iterator.remove();
            }
        }

        if (newFilter != null) {
            qFilterList.add(newFilter);
        }

        // 数据规则权限过滤
        List<QFilter> permissionFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_recurbizdata",
                "47150e89000000ac");

        // A null result from the data-rule lookup is turned into the always-false condition 1 !=
        // 1, so the list shows no rows instead of all rows.
        if (permissionFilterList == null) {
            permissionFilterList = new ArrayList<>(1);
            permissionFilterList.add(new QFilter("1", "!=", Integer.valueOf(1)));
        }
        qFilterList.addAll(permissionFilterList);

        // 按有权限的组织过滤
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_recurbizdata",
                "47150e89000000ac");
        // Without permission on all organizations, rows are limited to salary files whose org is
        // in the permitted set, on top of the data-rule filters.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            qFilterList.add(
                    new QFilter("salaryfile.org", "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }

    /**
     * 驳回
     */
    private void doReject() {
        ListSelectedRowCollection selectedRows = getSelectedRows();

        // 过滤驳回的ID集合
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");

        BizDataHelper bizDataHelper = new BizDataHelper();
        // The helper decides which selected rows can be rejected; per the message these are rows
        // from front-end submission, used zero times and audited.
        List<Long> rejectIdList = bizDataHelper.filterRejectIdList(selectedRows, recurHelper);
        if (rejectIdList.size() == 0 || rejectIdList.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据来源为“前端提报”且使用次数=0，数据状态为“已审核”的数据。",
                            "BizDataTplListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        } else {
            // The ids are passed through this page's "hsas_bizdata_cache_key" app cache region
            // rather than as dialog parameters. The dialog is opened with only the counts.
            ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY + this.getView().getPageId());
            appCache.put("rejectIdList", rejectIdList);

            int rejectCount = rejectIdList.size();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_bizdataopconfirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Both counts go to the dialog, so the user sees how many of the selected rows will
            // actually be rejected, for example 3 of 5.
            showParameter.setCustomParam("rejectCount", rejectCount);
            showParameter.setCustomParam("totalCount", selectedRows.size());
            showParameter.setCustomParam("operate", "reject");

            StyleCss css = new StyleCss();
            css.setWidth("870px");
            css.setHeight("534px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_2",
                    "swc-hsas-formplugin", new Object[0]));
            showParameter
                    .setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 更新失效日期
     */
    private void doUpdateBsled() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        DynamicObject[] dynamicObjects = this.filterUpdateBsledStatus(recurHelper, filter);
        // All-or-nothing check: the query counts only audited records among the selected ids, so
        // one unaudited row in the selection blocks the whole update.
        if (dynamicObjects.length != selectedRows.size()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持对数据状态为”已审核“的数据进行更新，请重新选择。", "BizDataTplListPlugin_06",
                            "swc-hsas-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("460px");
        css.setHeight("310px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // The dialog runs in "updatebsled" mode to collect a date; its result comes back to
        // closedCallBack under action id "donothing_updatebsled".
        showParameter.setCustomParam("operate", "updatebsled");
        showParameter.setCaption(ResManager.loadKDString("请选择失效日期", "BizDataTplListPlugin_2",
                "swc-hsas-formplugin", new Object[0]));
        showParameter
                .setCloseCallBack(new CloseCallBack(this, "donothing_updatebsled"));
        this.getView().showForm(showParameter);
    }

    /**
     * 作废
     */
    private void doAbandon() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // 获取符合状态为“已审核”的作废数据集合
        List<Long> abandonIdList = this.filterAbandonIdList(selectedRows);
        // An empty list means no selected row is audited; a partly valid selection still opens the
        // dialog with the smaller count.
        if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择数据状态为“已审核”的数据。",
                            "BizDataTplListPlugin_3", "swc-hsas-formplugin",
                            new Object[0]));
        } else {
            // Stored under "abandonIdList" in the page's cache region, where the re-invoked
            // abandon operation can find it by page id.
            ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY + this.getView().getPageId());
            appCache.put("abandonIdList", abandonIdList);

            int abandonCount = abandonIdList.size();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_bizdataopconfirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("abandonCount", abandonCount);
            showParameter.setCustomParam("totalCount", selectedRows.size());
            showParameter.setCustomParam("operate", "abandon");

            StyleCss css = new StyleCss();
            css.setWidth("870px");
            css.setHeight("534px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_2",
                    "swc-hsas-formplugin", new Object[0]));
            showParameter
                    .setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
            this.getView().showForm(showParameter);
        }
    }

    private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }

        QFilter filter = new QFilter("id", "in", bizDataIdList);
        // 过滤数据状态为‘已审核’
        filter.and("auditstatus", "=", "C");
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        List<Long> abandonIdList = bizDataHelper.getBizDataIdList(recurHelper, filter);
        return abandonIdList;
    }

    private void doUpdateBsledConfirm(String updateBsled) {
        Date updateBsledDate = null;
        try {
            // Any parse failure is swallowed and leaves the date null, so a bad or missing value
            // shows the same "please select" tip as an empty one.
            updateBsledDate = SWCDateTimeUtils.parseDate(updateBsled);
        } catch (Exception e) {
            // 解析失败时日期保持为空
        }
        if (updateBsledDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择失效日期", "BizDataTplListPlugin_2",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        ListSelectedRowCollection selectedRows = getSelectedRows();

        // Only rows that pass both the effective-date check and the overlap check in
        // filterUpdateBsledIdList are kept.
        Set<Long> updateBsledIdList = filterUpdateBsledIdList(selectedRows, updateBsledDate);
        if (updateBsledIdList.size() == 0 || updateBsledIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据均不可更新：失效日期早于生效日期或更新后与已有数据重叠，无法更新。", "BizDataTplListPlugin_5",
                    "swc-hsas-formplugin", new Object[0]));
        } else {
            ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY + this.getView().getPageId());
            // Both the id set and the parsed date are cached, because the final re-invoked
            // operation gets neither as an option variable.
            appCache.put("updateBsledIdList", updateBsledIdList);
            appCache.put("updatebsled", updateBsledDate);

            int updateCount = updateBsledIdList.size();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_bizdataopconfirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // A second dialog in "updateBsledConfirm" mode shows how many rows will change out of
            // the selection; its action id is handled separately in closedCallBack.
            showParameter.setCustomParam("operate", "updateBsledConfirm");
            showParameter.setCustomParam("updateCount", updateCount);
            showParameter.setCustomParam("totalCount", selectedRows.size());

            StyleCss css = new StyleCss();
            css.setWidth("460px");
            css.setHeight("310px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "BizDataTplListPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            showParameter
                    .setCloseCallBack(new CloseCallBack(this, "updateBsledConfirm"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 查询符合状态为“已审核”的数据
     */
    private DynamicObject[] filterUpdateBsledStatus(SWCDataServiceHelper recurHelper, QFilter filter) {
        // The caller's filter object is changed in place by adding the audit-status condition;
        // only the id column is read, since the caller just compares the count.
        filter.and("auditstatus", "=", "C");
        String selProperties = "id";
        DynamicObject[] dynamicObjects = recurHelper
                .query(selProperties, new QFilter[]{filter});
        return dynamicObjects;
    }

    /**
     * 获取最终要更新的数据ID
     *
     * @param selectedRows    选中的行
     * @param updateBsledDate 用户输入的更新后失效日期
     * @return 可更新的数据ID集合
     */
    private Set<Long> filterUpdateBsledIdList(ListSelectedRowCollection selectedRows, Date updateBsledDate) {
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");

        BizDataHelper bizDataHelper = new BizDataHelper();
        // Full records are loaded because the checks below need bsed, salaryfile.id and
        // bizitem.id.
        DynamicObject[] updateBsledColl = bizDataHelper.getBizDataColl(recurHelper, filter);// 获取所有的修改项
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        Set<Long> bizItemIdSet = new HashSet<>(16);
        List<DynamicObject> updateBsledList = new ArrayList<>(10);

        for (DynamicObject updateBsledObj : updateBsledColl) {
            Date bsed = updateBsledObj.getDate("bsed");
            // The new end date must not be before the effective date; compareTo returns 0 for
            // equal dates, so an end date on the effective day itself is accepted, while one a day
            // earlier drops the row.
            if (bsed.compareTo(updateBsledDate) <= 0) {
                // 1.	校验更新字段【失效日期】，更新后失效日期>=生效日期
                // 仅收集符合条件数据的人员档案与循环项目，用于重叠校验
                Long salaryFileId = updateBsledObj.getLong("salaryfile.id");
                salaryFileIdSet.add(salaryFileId);
                Long bizItemId = updateBsledObj.getLong("bizitem.id");
                bizItemIdSet.add(bizItemId);

                updateBsledList.add(updateBsledObj);
            }
        }

        BizDataHelper helper = new BizDataHelper();
        // Existing records for the collected file and item ids are grouped by the helper into a
        // table keyed by salary file id and business item id, each cell holding a set of records.
        Table<Long, Long, Set<DynamicObject>> failMap = helper.checkBizDateUpdateBsledFailTable(recurHelper, salaryFileIdSet, bizItemIdSet);
        Set<Long> updateSuccSet = new HashSet<>(16);

        // 2.	校验更新日期是否与现有修改项在同一循环项目下是否重叠
        for (DynamicObject updateBsledObj : updateBsledList) {
            long updateId = updateBsledObj.getLong("id");
            Long salaryFileId = updateBsledObj.getLong("salaryfile.id");
            Long bizItemId = updateBsledObj.getLong("bizitem.id");
            Date updateDataBsed = updateBsledObj.getDate("bsed");
            // Guava's Table.get returns null when no cell exists for the pair, so the overlap
            // check may receive a null set.
            Set<DynamicObject> bizDataIdSet = failMap.get(salaryFileId, bizItemId);
            if (updateDataBsed.compareTo(updateBsledDate) <= 0) {
                //只在原生效日期之后更新
                if (helper.checkUpdateBsledIsOverlap(updateId, updateBsledDate, updateDataBsed, bizDataIdSet)) {
                    updateSuccSet.add(updateBsledObj.getLong("id"));
                }
            }
        }
        return updateSuccSet;
    }

    /**
     * 关闭
     */
    @Override
    public void destory() {
        super.destory();
        // After the parent cleanup, GlobalParam.remove() runs so any values this page put there
        // are cleared once the page is destroyed.
        GlobalParam.remove();
    }
}
