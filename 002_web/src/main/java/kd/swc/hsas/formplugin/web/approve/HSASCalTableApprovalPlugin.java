/*
 * Manages which salary calculation records (calperson ids) a salary approval bill contains, and
 * shows them through tabs built from the bill's template, running as a child view of the bill
 * form. Its state lives in the parent view's page cache: entryCalTableIds, origCalTableIds,
 * deleteCalTableIds, allAddCalPersons and entryPayDetailIds hold id sets, and currentIndex holds
 * the selected tab. Add and delete dialogs return through closedCallBack, which updates those maps
 * and calls rebuildGrid. beforeBindData builds the tab strip, and each rebuild or tab selection
 * calls invokeReportForm to embed a pay detail list or a salary report. Export loads one report
 * per chosen scheme into generated panels, then exports and closes each once the user confirms.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEvent;
import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveInvokeReportFormExtService;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveSpecialRuleVerifyExtPlugin;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class HSASCalTableApprovalPlugin extends AbstractFormPlugin implements TabSelectListener {

    public final Log logger = LogFactory.getLog(HSASCalTableApprovalPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
       
    }

    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        long currUserId = RequestContext.get().getCurrUserId();
        String controlKey = evt.getItemKey();
        // Each toolbar button runs only when the current user holds the matching permission item
        // on hsas_approvebill; without it the click does nothing and shows no message.
        if ("bardel".equals(controlKey)
            && SWCPermissionServiceHelper.hasPerm(currUserId, "/UHMBBGZQ65X", "hsas_approvebill", "4715e1f1000000ac")) {
            this.delCalApproveBillEntry();
        } else if ("baradd".equals(controlKey)
            && SWCPermissionServiceHelper.hasPerm(currUserId, "/UHMBBGZQ65X", "hsas_approvebill", "47156aff000000ac")) {
            this.addCalApproveBillEntry();
        } else if ("barexport".equals(controlKey)
            && SWCPermissionServiceHelper.hasPerm(currUserId, "/UHMBBGZQ65X", "hsas_approvebill", "4730fc9f000003ae")) {
            this.exportApproveBillEntry();
        }

    }

    protected void delCalApproveBillEntry() {
        // Opens a modal list of the bill's records, scoped by the bill's calculation tasks; its
        // result returns to closedCallBack under "caltableapprovedelclose" as a map holding
        // "delCalTableIds".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_calapprovebilllist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1024px");
        styleCss.setHeight("580px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        formShowParameter.setCustomParam("calTaskIds", getCalTaskId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "caltableapprovedelclose"));
        this.getView().showForm(formShowParameter);
    }

    protected void addCalApproveBillEntry() {

        // The selectable records are the ones getMatchCalPersonIds returns, which excludes records
        // already in the bill; the selection returns to closedCallBack under
        // "caltableapproveaddclose".
        List<Long> calTaskIds = getCalTaskId();
        ListShowParameter listShowParameter = setListShowParam(calTaskIds);

        Set<String> calPersonSetIds = getMatchCalPersonIds();
        Set<Long> calPersonIds = new HashSet<>(16);
        // All ids in the set come from String.valueOf on long values, so parsing them back cannot
        // fail here.
        calPersonSetIds.forEach(id -> {
            calPersonIds.add(Long.parseLong(id));
        });
        QFilter filter = new QFilter("id", "in", calPersonIds);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "caltableapproveaddclose"));
        this.getView().showForm(listShowParameter);
    }

    private void exportApproveBillEntry() {
        // Opens the export scheme picker; closedCallBack receives its "exportSchemes" and
        // "exportSeq" lists under "caltableapproveexportclose".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_approveschemeexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "caltableapproveexportclose"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds the candidate set as eligible records of the bill's tasks, plus removed original
     * records that still qualify, minus records currently in the bill. Example: the query returns
     * {1,2,3}, deleteCalTableIds holds {4} and record 4 passes the status check, giving {1,2,3,4};
     * if the entry map holds {2}, the result is {1,3,4}.
     */
    protected Set<String> getMatchCalPersonIds() {
        Set<String> calPersonSetIds = new HashSet<>(16);
        QFilter[] filters = getQueryFilters();
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_calperson", "id", filters);
        for (DynamicObject dynamicObject : coll) {
            Long calPersonId = dynamicObject.getLong("id");
            // Records with a zero id are never offered.
            if (0L != calPersonId) {
                calPersonSetIds.add(String.valueOf(calPersonId));
            }
        }
        // The parent view's cache is the store shared with the bill form and with every other
        // method here.
        SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
        Map<String, Integer> deleteMap = (Map<String, Integer>)pageCache.get("deleteCalTableIds", Map.class);
        // Removed records get their own status query because getQueryFilters accepts only AUDIT
        // and APPROVALED_NOT_PASS, while filterDeleteCalPersonStatus also accepts WAIT_APPROVALED;
        // this lets an original entry already waiting for approval be added back.
        if (!CollectionUtils.isEmpty(deleteMap)) {
            Set<String> calPersonSet = deleteMap.keySet();
            Set<String> calPersonIdSet = filterDeleteCalPersonStatus(calPersonSet);
            calPersonSetIds.addAll(calPersonIdSet);
        }
        Map<String, Integer> map = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> entryCalPersonIds = map;
        // When no entry map is cached yet, it is rebuilt from the parent's calentryentity rows,
        // skipping blank and "0" ids; the value 1 only marks that the id is present.
        if (entryCalPersonIds == null) {

            DynamicObjectCollection dynamicObjectCollection =
                this.getView().getParentView().getModel().getEntryEntity("calentryentity");
            entryCalPersonIds = new LinkedHashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String calPersonId = dynamicObject.getString("calpersonid");
                if (StringUtils.isNotBlank(calPersonId) && !"0".equals(calPersonId)) {
                    entryCalPersonIds.put(dynamicObject.getString("calpersonid"), 1);
                }
            }
        }
        Set<String> keySet = entryCalPersonIds.keySet();

        // Caches the map it used, so later add and delete steps start from this same set.
        pageCache.put("entryCalTableIds", entryCalPersonIds);
        calPersonSetIds.removeAll(keySet);
        return calPersonSetIds;
    }

    /**
     * Keeps only the given ids that the user may see and whose status allows adding them again:
     * not stop-pay, not on hold, and calculation status AUDIT, APPROVALED_NOT_PASS or
     * WAIT_APPROVALED.
     */
    private Set<String> filterDeleteCalPersonStatus(Set<String> calPersonSet) {
        Set<String> calPersonIdSet = new HashSet<>(16);
        Set<Long> calPersonIds = new HashSet<>(16);
        calPersonSet.forEach((id) -> {
            calPersonIds.add(Long.parseLong(id));
        });
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);
        try {
            List<QFilter> authorizedDataRuleQFilter =
                SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
            // A null rule list, or an exception from the permission lookup, adds the never-true
            // condition 1 != 1, so no removed record is offered in that case.
            if (authorizedDataRuleQFilter != null) {
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        }catch(Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", exception.getMessage());
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }
        
        DynamicObject[] calPersonArr = helper.query("id,onholdstatus,calstatus", new QFilter[] {calPersonFilter});
        for (DynamicObject calPersonDy : calPersonArr) {
            if (!SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                calPersonDy.getString("onholdstatus"))
                && !SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
                calPersonDy.getString("onholdstatus")) && (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(),
                calPersonDy.getString("calstatus")) || SWCStringUtils.equals(CalStateEnum.APPROVALED_NOT_PASS.getCode(),
                calPersonDy.getString("calstatus")) || SWCStringUtils.equals(CalStateEnum.WAIT_APPROVALED.getCode(),
                calPersonDy.getString("calstatus")))) {
                calPersonIdSet.add(String.valueOf(calPersonDy.getLong("id")));
            }
        }
        return calPersonIdSet;
    }

    protected ListShowParameter setListShowParam(List<Long> calTaskIds) {
        // Builds a modal, multi-select lookup list on bos_listf7 that shows
        // hsas_approvecalpersonf7 at 960 by 580 pixels; calTaskIds and pageType are passed as
        // custom parameters on the list.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hsas_approvecalpersonf7");
        listShowParameter.setCaption(ResManager.loadKDString("薪资核算记录", "HSASCalTableApprovalPlugin_1", "swc-hsas-formplugin"));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCustomParam("calTaskIds", calTaskIds);
        new SWCDataServiceHelper("hsas_calpayrolltask");
        listShowParameter.setCustomParam("pageType", "approvecalperson");
        return listShowParameter;
    }

    protected void deleteCalApproveBillEntry(List<Long> selectRowsId) {
        // A null or empty selection changes nothing. Otherwise it updates the caches, redraws the
        // grid, and asks the parent to run "refreshoverview"; sendFormAction then pushes the
        // parent's changes, because this plugin runs in a child view.
        if (selectRowsId != null && !selectRowsId.isEmpty()) {
            this.dealDeleteEntryInfo(selectRowsId);
            this.rebuildGrid();
            this.getView().getParentView().invokeOperation("refreshoverview");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Removes each selected id from the entry map. Ids that are also in origCalTableIds go into
     * deleteCalTableIds so getMatchCalPersonIds can offer them again. Example: entry {1,2,5}, orig
     * {1,2}, selection [2,5] gives entry {1} and delete {2}. Both entryCalTableIds and
     * origCalTableIds must already be cached; rebuildGrid caches them.
     */
    protected void dealDeleteEntryInfo(List<Long> selectRowsId) {
        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        Map<String, Integer> map = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);

        Map<String, Integer> origMap = (Map<String, Integer>)pageCache.get("origCalTableIds", Map.class);

        Map<String, Integer> deleteMap = (Map<String, Integer>)pageCache.get("deleteCalTableIds", Map.class);

        for (Long id : selectRowsId) {
            String idStr = String.valueOf(id);
            map.remove(idStr);
            if (origMap.containsKey(idStr)) {
                // When no delete map exists yet, or it is empty, a new HashMap replaces it before
                // the id is recorded.
                if (!CollectionUtils.isEmpty(deleteMap)) {
                    deleteMap.put(idStr, 1);
                } else {
                    deleteMap = new HashMap<>();
                    deleteMap.put(idStr, 1);
                }
            }
        }
        pageCache.put("deleteCalTableIds", deleteMap);
        pageCache.put("entryCalTableIds", map);

        // Pay detail ids are recomputed from the remaining entries, so the pay detail tab follows
        // the deletion.
        Map<String, Integer> entryPayDetailsIdMap = queryPayDetailIdList(map);
        pageCache.put("entryPayDetailIds", entryPayDetailsIdMap);
    }

    /**
     * Flattens the pay detail id sets that HSASCalApproveBillHelper returns for the map's keys
     * into one ordered map with value 1; an id shared by several records appears once.
     */
    private Map<String, Integer> queryPayDetailIdList(Map<String, Integer> deleteMap) {
        Map<String, Integer> entryCalPayDetailIds = new LinkedHashMap<>(16);
        Set<Long> selectRowsIds = new HashSet<>(16);
        Set<String> selectRowsIdSet = deleteMap.keySet().stream().collect(Collectors.toSet());
        for (String id : selectRowsIdSet) {
            selectRowsIds.add(Long.parseLong(id));
        }
        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(selectRowsIds);
        Set<Map.Entry<Long, Set<Long>>> entries = payDetails.entrySet();
        Iterator<Map.Entry<Long, Set<Long>>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Set<Long> payDetailIdSet = next.getValue();
            for (Long payDetailId : payDetailIdSet) {
                entryCalPayDetailIds.put(payDetailId.toString(), 1);
            }
        }
        return entryCalPayDetailIds;
    }

    private void addSearchListener() {

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Replaces the items of flexpanelap4 with a generated panel that holds the tab control,
        // before data binding, so the tabs exist when the view first renders.
        FlexPanelAp panelAp = this.createAbstractFlexPlanAp();
        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", "flexpanelap4");
        mapHead.put("items", panelAp.createControl().get("items"));
        this.getView().updateControlMetadata("flexpanelap4", mapHead);
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
            "hsas_approvebill", "4730fc9f000004ae");
        String entityId = this.getView().getParentView().getEntityId();
        // The export button shows only when the user has the export permission item and the parent
        // form is hsas_approvebill itself.
        if (hasPerm && StringUtils.equals("hsas_approvebill", entityId)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"barexport"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"barexport"});
        }
        String ispreview = (String)this.getView().getFormShowParameter().getCustomParam("ispreview");
        // Any non-empty "ispreview" parameter hides the whole toolbar, so a preview cannot add,
        // delete or export.
        if (StringUtils.isNotEmpty(ispreview)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"advcontoolbarap"});
        }
    }

    private FlexPanelAp createAbstractFlexPlanAp() {
        // The returned panel keeps the key "flexstatus" and holds no items when the template
        // yields no tab.
        FlexPanelAp statusPanelAp = new FlexPanelAp();
        statusPanelAp.setKey("flexstatus");
        TabAp createDynamicTabAp = this.createDynamicTabAp();
        if (createDynamicTabAp != null) {
            statusPanelAp.getItems().add(createDynamicTabAp);
        }
        return statusPanelAp;
    }

    private TabAp createDynamicTabAp() {
        // Chooses the tab source from the parent's approvebilltplv template, and returns null when
        // the bill has no template. Tab names matter later: invokeReportForm shows content only
        // for a tab whose name equals some scheme entry's "schemename".
        IFormView parentView = this.getView().getParentView();
        SWCPageCache grandPageCache = new SWCPageCache(parentView);
        String openway = (String)grandPageCache.get("openway", String.class);
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDy = dataEntity.getDynamicObject("approvebilltplv");
        TabAp tabAp = null;
        if (null == approveBillTplDy) {
            return tabAp;
        }
        String ispreview = (String)this.getView().getFormShowParameter().getCustomParam("ispreview");
        // For a normal approval view (openway is not "1" and no preview), tabs come from the first
        // source that produces any: special rules, then default rules.
        if (!"1".equals(openway) && StringUtils.isEmpty(ispreview)) {
            DynamicObjectCollection specialEntryDys =
                approveBillTplDy.getDynamicObjectCollection("specialentryentity");
            if (!specialEntryDys.isEmpty()) {
                tabAp = this.createTavPageApBySpecialRule(specialEntryDys, tabAp);
            }
            if (null == tabAp) {
                DynamicObjectCollection defaultRuleEntryDys =
                    approveBillTplDy.getDynamicObjectCollection("defaultruleentity");
                tabAp = this.createTavPageAp(defaultRuleEntryDys, "defaultschemename");
            }
            // When neither rule source produced a tab, the parent shows an error, hides
            // advconchildpanelap, and collapses the overview and data panels, because there is no
            // view to show.
            if (null == tabAp) {

                getView().getParentView().showErrorNotification(ResManager.loadKDString(
                    "根据薪资审批单模板未匹配到相应审批视图，无法正常进行数据展示。请联系审批单提交人进行处理。", "HSASCalTableApprovalPlugin_13", "swc-hsas-formplugin"));
                this.getView().getParentView().setVisible(Boolean.FALSE, new String[] {"advconchildpanelap"});
                Container overViewPanel = this.getView().getParentView().getControl("overallview");
                Container dataPanel = this.getView().getParentView().getControl("flexpanelap7");
                overViewPanel.setCollapse(true);
                dataPanel.setCollapse(true);
                this.getView().getParentView().updateView("advconchildpanelap");
                this.getView().getParentView().updateView("overallview");
                this.getView().getParentView().updateView("flexpanelap7");
            }
            // Hides the template field on the parent in both branches of the rule-based path, then
            // pushes the parent's control updates to the client.
            this.getView().getParentView().setVisible(Boolean.FALSE, new String[] {"approvebilltplv"});
            
            this.getView().getParentView().updateView("approvebilltplv");
            this.getView().sendFormAction(this.getView().getParentView());
        } else {

            // For openway "1" or a preview, tabs come straight from the scheme entries by
            // "schemename"; the value just read is written back into the same parent cache.
            SWCPageCache parentPageCache = new SWCPageCache(this.getView().getParentView());
            parentPageCache.put("openway", openway);
            DynamicObjectCollection schemeCardEntryDys =
                approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
            tabAp = this.createTavPageAp(schemeCardEntryDys, "schemename");
        }
        return tabAp;
    }

    /**
     * Works out whose person record the special rules are tested against, in this order: the
     * principal when the current user acts as an agent, the original approver behind a workflow
     * message, the approver behind a coordination task, and otherwise the current user. The
     * principal and transferred cases return on the first matching entry. The no-transfer cases
     * keep looping, so a later matching entry replaces an earlier tab.
     */
    protected TabAp createTavPageApBySpecialRule(DynamicObjectCollection specialEntryDys, TabAp tabAp) {
        String businessId = this.getView().getParentView().getModel().getDataEntity().getString("id");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // Non-zero only when the current user's participant row on this bill's workflow task
        // records an owner.
        Long ownerId = getOrigAuditorIdOfAgent(userId, businessId, "participant");
        logger.info("createTavPageApBySpecialRule ownerId=" + ownerId);
        // The workflow message id is read from the parent's plain page cache, not from the SWC
        // wrapper.
        String wfMessageIdStr = this.getView().getParentView().getPageCache().get("wfMessageId");
        logger.info("createTavPageApBySpecialRule wfMessageIdStr = " + wfMessageIdStr);
        Map<String, Long> coordRelateApproverMap = getCoordRelateApprover(userId, businessId, "coordinate");
        logger.info("createTavPageApBySpecialRule cordOrigOwnerId = " + JSON.toJSONString(coordRelateApproverMap));
        for (DynamicObject specialDy : specialEntryDys) {
            DynamicObjectCollection approveSpecialRules =
                specialDy.getDynamicObjectCollection("approvespecialruleentity");
            // 代理人优先
            if (null != ownerId && 0L != ownerId) {
                Long personId = this.getPersonId("getPersonModelIdByUserId", ownerId);
                int count = this.queryResultCount(specialDy, personId);
                // 原审批人满足分支特殊规则条件
                if (count > 0) {
                    return getSpecialTabAp(specialDy, approveSpecialRules);
                }
            } else if (StringUtils.isNotEmpty(wfMessageIdStr)) {

                // 委派人、处理人查询
                Long wfMessageId = Long.parseLong(wfMessageIdStr);
                // The map holds "hasTransfer" when the approver's participant row records an owner
                // and "noTransfer" otherwise; it is empty when no sender could be found.
                Map<String, Long> origOwnerIdMap = getFUserIdFromWfMessage(wfMessageId);
                Long origUserId = origOwnerIdMap.get("hasTransfer");
                // 有转办
                if (null != origUserId && 0L != origUserId) {
                    int count = getMeetCondCount(specialDy, origUserId);
                    // 原审批人满足分支特殊规则条件
                    if (count > 0) {
                        return getSpecialTabAp(specialDy, approveSpecialRules);
                    }
                } else {
                    // 无转办
                    Long agentUserId = origOwnerIdMap.get("noTransfer");
                    int count = getMeetCondCount(specialDy, agentUserId);
                    if (count > 0) {
                        tabAp = this.createTavPageAp(approveSpecialRules, "apvspecialschename");
                    }
                }
            } else if (MapUtils.isNotEmpty(coordRelateApproverMap)) {
                // 在协作中打开
                Long origUserId = coordRelateApproverMap.get("hasTransfer");
                if (null != origUserId && 0L != origUserId) {
                    int count = getMeetCondCount(specialDy, origUserId);
                    // 原审批人满足分支特殊规则条件
                    if (count > 0) {
                        return getSpecialTabAp(specialDy, approveSpecialRules);
                    }
                } else {
                    Long agentUserId = coordRelateApproverMap.get("noTransfer");
                    int count = getMeetCondCount(specialDy, agentUserId);
                    if (count > 0) {
                        tabAp = this.createTavPageAp(approveSpecialRules, "apvspecialschename");
                    }
                }
            } else {
                // 其余情况按当前用户查询
                Long personId = this.getPersonId("getPersonModelId");
                int count = this.queryResultCount(specialDy, personId);
                if (count > 0) {
                    tabAp = this.createTavPageAp(approveSpecialRules, "apvspecialschename");
                    return tabAp;
                }
            }
        }
        return tabAp;
    }

    /**
     * Converts a user id into a person id through the person service, then counts how many rows
     * match the entry's condition.
     */
    private int getMeetCondCount(DynamicObject specialDy, Long userId) {
        Long personId = this.getPersonId("getPersonModelIdByUserId", userId);
        int count = this.queryResultCount(specialDy, personId);
        return count;
    }

    /**
     * When the matched entry has agent-specific schemes, those tabs are used instead of the
     * general special-rule schemes.
     */
    private TabAp getSpecialTabAp(DynamicObject specialDy, DynamicObjectCollection approveSpecialRules) {
        TabAp tabAp = null;
        DynamicObjectCollection agentSpecialRules = specialDy.getDynamicObjectCollection("agentspecialruleentity");
        if (agentSpecialRules.isEmpty()) {
            tabAp = createTavPageAp(approveSpecialRules, "apvspecialschename");
        } else {
            tabAp = createTavPageAp(agentSpecialRules, "agespecialschename");
        }
        return tabAp;
    }

    /**
     * Follows the chain message, then business data id, then the earliest sender on that data,
     * then a coordinator's owner if one exists, then that user's participant row. The result is
     * the map that getFinalSenderId builds, or an empty map when the data id or sender is missing.
     */
    private Map<String, Long> getFUserIdFromWfMessage(Long wfMessageId) {
        String sql = "select fsender, fbizdataid from t_wf_message where fid = ?";
        Object[] params = new Object[] {wfMessageId};
        DataSet ds = DB.queryDataSet("getFSenderFromWfMessage", DBRoute.workflow, sql, params);
        Long bizDataId = null;
        // Stops at the first non-zero data id. If none is non-zero, the last row's value stays in
        // place, which may be zero; it stays null when there are no rows.
        for (Row row : ds) {
            bizDataId = row.getLong("fbizdataid");
            if (null != bizDataId && bizDataId != 0L) {
                break;
            }
        }
        Long wfMsgReceSenderId = null;
        if (bizDataId != null) {
            wfMsgReceSenderId = queryStartSenderId(bizDataId);
        }
        Map<String, Long> origOwnerIdMap = new HashMap<>(16);
        if (wfMsgReceSenderId != null) {
            sql =
                "select t.fownerid as ownerId from t_wf_participant t where t.ftype = 'coordinate' and t.fuserid = ? and t.ftaskid = ?";
            params = new Object[] {wfMsgReceSenderId, bizDataId};
            Long ownerId = getOwnerId(params, sql);
            // When the sender took part only as a coordinator for someone else, the owner they
            // coordinated for is used in their place.
            if (null != ownerId && 0L != ownerId) {
                origOwnerIdMap = getFinalSenderId(bizDataId, ownerId);
            } else {
                origOwnerIdMap = getFinalSenderId(bizDataId, wfMsgReceSenderId);
            }
        }
        return origOwnerIdMap;
    }

    private Map<String, Long> getFinalSenderId(Long bizDataId, Long wfMsgReceSenderId) {
        // Each participant row adds "hasTransfer" with its owner when that owner is non-zero, or
        // "noTransfer" with the user itself. Several rows can fill both keys, with the last row of
        // each kind kept; callers check "hasTransfer" first.
        Map<String, Long> origOwnerIdMap = new HashMap<>(1);
        Long finalSenderId = null;
        String sql =
            "select fuserid, fownerid from t_wf_participant t where t.ftype = 'participant' and t.fuserid = ? and t.ftaskid = ?";
        Object[] params = new Object[] {wfMsgReceSenderId, bizDataId};
        DataSet ds = DB.queryDataSet("getFUserIdWfParticipant", DBRoute.workflow, sql, params);
        for (Row row : ds) {
            Long ownerId = row.getLong("fownerid");

            Long userId = row.getLong("fuserid");
            if (null != ownerId && 0L != ownerId) {
                finalSenderId = ownerId;
                origOwnerIdMap.put("hasTransfer", finalSenderId);
            } else {
                finalSenderId = userId;
                origOwnerIdMap.put("noTransfer", finalSenderId);
            }
        }

        return origOwnerIdMap;
    }

    /**
     * Returns the sender of the earliest receiver row for the data id, ordered by creation date,
     * and also caches it in the parent as "finalSenderId"; it returns null when there are no rows.
     */
    private Long queryStartSenderId(Long bizDataId) {
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        String sql =
            "select fsender from t_wf_msgreceiver where fbizdataid = ? order by fcreatedate asc";
        Object[] params = new Object[] {bizDataId};
        DataSet ds = DB.queryDataSet("getFUserIdFromWfMessage", DBRoute.workflow, sql, params);
        if (!ds.isEmpty()) {
            List<String> sendIdList = new ArrayList<>();
            for (Row row : ds) {
                String finalSenderId = row.getString("fsender");
                sendIdList.add(finalSenderId);
            }
            if (!CollectionUtils.isEmpty(sendIdList)) {
                String startSendId = sendIdList.get(0);
                pageCache.put("finalSenderId", startSendId);
                return Long.parseLong(startSendId);
            }
        }

        return null;
    }

    /**
     * Calls IHRPIPersonService in the hrpi service through SWCMServiceUtils and returns
     * data.person when the response reports success; a null response yields null.
     */
    private Long getPersonId(String methodName, Object... paras) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("hrpi",
            "IHRPIPersonService", methodName, paras);
        logger.info(methodName + ", queryResultCount invoke hrmp result=" + JSON.toJSONString(map));
        if (map != null && (Boolean)map.get("success")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>)map.get("data");
            Long personId = (Long)data.get("person");
            return personId;
        }
        return null;
    }

    /**
     * 获取审批人代理人id
     */
    private Long getOrigAuditorIdOfAgent(Long userId, String businessId, String type) {
        String sql =
            "select a.fownerid ownerId from t_wf_participant a inner join t_wf_task b on a.ftaskid = b.fid where b.fbusinesskey = ? and a.ftype = ? and a.fuserid = ?";
        Object[] params = new Object[] {businessId, type, userId};
        Long ownerId = getOwnerId(params, sql);
        return ownerId;
    }

    /**
     * 获取协作人委派人和处理人id
     * @param userId 协作人id
     */
    private Map<String, Long> getCoordRelateApprover(Long userId, String businessId, String type) {
        Map<String, Long> coordRelateApproverMap = new HashMap<>(1);
        String sql =
            "select a.fownerid ownerId from t_wf_participant a inner join t_wf_task b on a.ftaskid = b.fid where b.fbusinesskey = ? and a.ftype = ? and a.fuserid = ?";
        Object[] params = new Object[] {businessId, type, userId};
        Long ownerId = getOwnerId(params, sql);
        Long coordRelateApproverId = null;
        if (ownerId != null) {
            sql =
                "select a.fownerid ownerId, a.fuserid userId from t_wf_participant a inner join t_wf_task b on a.ftaskid = b.fid where a.ftype = 'participant' and b.fbusinesskey = ? and a.fuserid = ?";
            params = new Object[] {businessId, ownerId};
            DataSet ds = DB.queryDataSet("getAuditorIdOfCord", DBRoute.workflow, sql, params);
            for (Row row : ds) {
                ownerId = row.getLong("ownerId");
                userId = row.getLong("userId");
                if (null != ownerId && 0L != ownerId) {
                    coordRelateApproverId = ownerId;
                    coordRelateApproverMap.put("hasTransfer", coordRelateApproverId);
                } else {
                    coordRelateApproverId = userId;
                    coordRelateApproverMap.put("noTransfer", coordRelateApproverId);
                }
            }
        }
        return coordRelateApproverMap;
    }

    /**
     * Depends on each query aliasing its owner column as "ownerId". It returns the first non-zero
     * owner; if every row is zero it returns the last value read, and null when there are no rows.
     */
    private Long getOwnerId(Object[] params, String sql) {
        DataSet ds = DB.queryDataSet("getOwnerId", DBRoute.workflow, sql, params);
        Long ownerId = null;
        for (Row row : ds) {
            ownerId = row.getLong("ownerId");
            if (null != ownerId && 0L != ownerId) {
                break;
            }
        }
        return ownerId;
    }

    /**
     * Turns the entry's stored JSON condition into a QFilter on the query entity
     * hsas_approvespclrlquery, narrows it to the person's id, and counts the matches. A positive
     * count is then passed to the extension point, which can veto it. Example: count 1 with
     * conformRule set to false returns 0, so that rule entry does not pick the tabs.
     */
    protected int queryResultCount(DynamicObject specialDy, Long personId) {
        String condition = specialDy.getString("condition");
        FilterCondition filterCondition =
            (FilterCondition)SerializationUtils.fromJsonString(condition, FilterCondition.class);
        QueryEntityType entityType =
            (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_approvespclrlquery");
        QFilter filter = PermCommonUtil.getQFilterFromFilterCondition(entityType, filterCondition);
        filter.and(new QFilter("id", "=", personId));
        logger.info("queryResultCount filter=" + JSON.toJSONString(filter));
        int dataCount = entityType.getQueryDataCount("id", new QFilter[] {filter});
        if (dataCount > 0) {
            // 触发定制插件
            logger.info("begin event");
            // The event starts with conformRule TRUE, so with no extension a positive count
            // stands.
            AfterVerifySpecialRuleEvent event = new AfterVerifySpecialRuleEvent(
                this.getView().getParentView().getModel().getDataEntity(true), Boolean.TRUE);
            event.setSpecialDy(specialDy);
            this.afterVerifySpecialRule(event);
            logger.info("event conformRule" + event.getConformRule());
            if (!event.getConformRule()) {
                dataCount = 0;
            }
        }
        return dataCount;
    }

    private void afterVerifySpecialRule(AfterVerifySpecialRuleEvent event) {
        // ApproveSpecialRuleVerifyExtPlugin is the default implementation handed to the proxy for
        // this extension point; the event is changed in place and read back by queryResultCount.
        IApproveSpecialRuleVerifyExtPlugin specialRuleVerifyExtPlugin = new ApproveSpecialRuleVerifyExtPlugin();
        HRPluginProxy<IApproveSpecialRuleVerifyExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
            specialRuleVerifyExtPlugin, IApproveSpecialRuleVerifyExtPlugin.class,
            "kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveSpecialRuleVerifyExtPlugin#afterVerifySpecialRule", null);
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.afterVerifySpecialRule(event);
            return null;
        });
        logger.info("end event");
    }

    /**
     * Builds one tab page per entry, keyed "tabpageap_" plus its position, with the name taken
     * from the given field. It also records name to position in this view's "schemeView" cache,
     * which invokeReportForm uses to map a tab back to a scheme. It returns null for an empty
     * collection, which makes the caller try its next source.
     */
    protected TabAp createTavPageAp(DynamicObjectCollection schemeEntryEntity, String name) {
        TabAp tabAp = new TabAp();
        tabAp.setKey("tabap");
        tabAp.setTabStyle(1);
        for (int i = 0; i < schemeEntryEntity.size(); i++) {
            DynamicObject dynamicObject = schemeEntryEntity.get(i);
            String schemename = dynamicObject.getString(name);
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("tabpageap_" + i);
            tabPageAp.setName(new LocaleString(schemename));
            tabPageAp.setBackColor("#ffffff");
            tabPageAp.setFontSize(14);
            tabAp.getItems().add(tabPageAp);
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // The existing schemeView map is extended, not reset; when two entries share a name,
            // the later position wins.
            Map<String, Integer> schemeViewMap = (Map<String, Integer>)pageCache.get("schemeView", Map.class);
            if (null == schemeViewMap) {
                schemeViewMap = new HashMap<>(16);
            }
            schemeViewMap.put(schemename, i);
            pageCache.put("schemeView", schemeViewMap);
        }
        if (CollectionUtils.isEmpty(tabAp.getItems())) {
            return null;
        }
        return tabAp;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The grid is built after binding, once the parent's model and entries are available; the
        // rebuild time is logged.
        super.afterBindData(e);
        long st = System.currentTimeMillis();
        this.rebuildGrid();
        long ed = System.currentTimeMillis();
        logger.info("-----------------------------");
        logger.info("rebuidGrid time:" + (ed - st));
        this.setFormStatus();
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        if (null == approveBillTplDyObj) {
            return;
        }
    }

    /**
     * Always disables the entry grid and hides flexpanelap1. Add and delete show only when the
     * parent bill is in EDIT, or in ADDNEW with operakey modify, refreshoverview or refresh, or
     * when operakey is save or changetpl. Example: ADDNEW with no operakey leaves them hidden.
     */
    protected void setFormStatus() {
        this.getView().setEnable(Boolean.FALSE, new String[] {"entryentity"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        String operakey = (String)pageCache.get("operakey", String.class);
        BillOperationStatus status =
            ((BillShowParameter)this.getView().getParentView().getFormShowParameter())
                .getBillStatus();
        if (BillOperationStatus.EDIT != status
            && (BillOperationStatus.ADDNEW != status || !"modify".equals(operakey) && !"refreshoverview".equals(operakey)
                && !"refresh".equals(operakey))
            && !"save".equals(operakey) && !"changetpl".equals(operakey)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"baradd", "bardel"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"baradd", "bardel"});
        }

    }

    /**
     * Makes sure the entry map is cached, drops records whose save failed, updates the header
     * totals, and renders the tab stored in currentIndex, which defaults to 0.
     */
    protected void rebuildGrid() {
        logger.info("step0-->rebuildGrid-start");
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());

        Map<String, Integer> map = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
        // getEntryCalTablesIds also writes the same map as origCalTableIds on every rebuild, so
        // the baseline that dealDeleteEntryInfo checks is the entry set from the latest rebuild.
        Map<String, Integer> entryCalTableIds = this.getEntryCalTablesIds(pageCache, map);
        removeSaveFailList(entryCalTableIds);
        pageCache.put("entryCalTableIds", entryCalTableIds);
        // Receives the map read before the rebuild, so on the first build, when nothing is cached
        // yet, the totals are left unchanged.
        this.updateTotalSum(map);
        Integer currentIndex = (Integer)pageCache.get("currentIndex", Integer.class);
        if (currentIndex == null) {
            currentIndex = 0;
            pageCache.put("currentIndex", currentIndex);
        }
        invokeReportForm(entryCalTableIds, currentIndex, false, pageCache);
        logger.info("step5-->rebuildGrid-end");
    }

    /**
     * Picks one scheme entry and embeds its content. Export mode indexes schemeentryentity
     * directly; tab mode maps the tab position back through schemeView by scheme name. When no
     * entry matches, nothing is shown.
     */
    private void invokeReportForm(Map<String, Integer> entryCalTableIds, int currentIndex, boolean isExport,
        SWCPageCache pageCache) {
        DynamicObject schemeDyObj;
        DynamicObject dataEntity;
        DynamicObject approveBillTplDyObj;
        dataEntity = this.getView().getParentView().getModel().getDataEntity();
        approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        if (null == approveBillTplDyObj) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection =
            approveBillTplDyObj.getDynamicObjectCollection("schemeentryentity");
        if (isExport) {
            schemeDyObj = dynamicObjectCollection.get(currentIndex);
        } else {
            SWCPageCache cache = new SWCPageCache(this.getView());
            Map<String, Integer> schemeViewMap = (Map<String, Integer>)cache.get("schemeView", Map.class);
            Map<Integer, DynamicObject> schemeMap = new HashMap<>(16);
            for (DynamicObject schemeDy : dynamicObjectCollection) {
                String scheme = schemeDy.getString("schemename");
                if (MapUtils.isNotEmpty(schemeViewMap)) {
                    Integer index = schemeViewMap.get(scheme);
                    if (null != index) {
                        schemeMap.put(index, schemeDy);
                    }
                }
            }
            schemeDyObj = schemeMap.get(currentIndex);
        }
        // A tab whose name matches no scheme entry, such as a special-rule scheme name that
        // differs from every "schemename", ends here with no content.
        if (null == schemeDyObj) {
            return;
        }
        String referReport = schemeDyObj.getString("referreport");
        String schemename = schemeDyObj.getString("schemename");
        String pageId;
        Set<String> keySetStr = entryCalTableIds.keySet();
        List<Long> calTableIdkeySet = keySetStr.stream().map(Long::parseLong).collect(Collectors.toList());
        List<Long> payDetailIdkeySet = null;
        // referreport "3" shows an embedded pay detail list; any other value shows a salary
        // report.
        if ("3".equals(referReport)) {
            // 支付明细
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.setFormId("hsbp_nosearch_list_noset");
            listShowParameter.setHasRight(true);
            listShowParameter.setBillFormId("hsas_approvepaydetail");
            String ispreview = (String)this.getView().getFormShowParameter().getCustomParam("ispreview");
            // In preview no pay detail ids are collected; the list is then filtered by calculation
            // record instead, in getPayDetailFilter.
            if (StringUtils.isEmpty(ispreview)) {
                Map<String, Integer> entryCalPayDetailIds = getEntryCalPayDetailIds(pageCache);
                payDetailIdkeySet = entryCalPayDetailIds.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            }
            // 触发钩子
            ApproveInvokeReportFormEvent approveInvokeReportFormEvent = new ApproveInvokeReportFormEvent(calTableIdkeySet,
                payDetailIdkeySet, StringUtils.isNotEmpty(ispreview)
                    ? "hsas_approvebillpreview" : "hsas_approvebill",
                referReport);
            // The extension may replace both id lists on the event; the values read back replace
            // the local ones.
            this.filter(approveInvokeReportFormEvent);
            calTableIdkeySet = approveInvokeReportFormEvent.getCalPersonIds();
            payDetailIdkeySet = approveInvokeReportFormEvent.getPayDetailIds();
            QFilter filter = getPayDetailFilter(calTableIdkeySet, payDetailIdkeySet);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(filter);
            listShowParameter.setListFilterParameter(listFilterParameter);
            // Export loads into the generated panel "reportflex" plus the index; normal display
            // replaces the content of flexpanelap4.
            if (isExport) {
                listShowParameter.getOpenStyle().setTargetKey("reportflex" + currentIndex);
            } else {
                listShowParameter.getOpenStyle().setTargetKey("flexpanelap4");
            }

            String approvePayDetail = schemeDyObj.getString("approvepaydetail");
            listShowParameter.setCustomParam("approvepaydetail", approvePayDetail);
            pageId = listShowParameter.getPageId();
            this.getView().showForm(listShowParameter);
        } else {

            ReportShowParameter showParameter = new ReportShowParameter();
            String reportType = schemeDyObj.getString("referreport");
            String sumtype = schemeDyObj.getString("sumtype");
            boolean isdisplaytotal = schemeDyObj.getBoolean("isdisplaytotal");
            long reportSchemeId = schemeDyObj.getLong("reportscheme.id");
            SWCDataServiceHelper reportschemeHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
            boolean exists = reportschemeHelper.isExists(reportSchemeId);
            // When the template's display scheme record no longer exists, the user is told and no
            // page id is cached, so a later export skips this scheme.
            if (!exists) {
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("该审批单模板报表显示方案已被删除，请重新选择新的方案。",
                            "HSASCalTableApprovalPlugin_11", "swc-hsas-formplugin"),
                        MessageBoxOptions.OK);
                return;
            }
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            if (isExport) {
                showParameter.getOpenStyle().setTargetKey("reportflex" + currentIndex);
            } else {
                showParameter.getOpenStyle().setTargetKey("flexpanelap4");
            }
            showParameter.setCustomParam("openway", "2");
            ApproveInvokeReportFormEvent approveInvokeReportFormEvent =
                new ApproveInvokeReportFormEvent(calTableIdkeySet, payDetailIdkeySet, "hsas_approvebill", referReport);
            this.filter(approveInvokeReportFormEvent);
            calTableIdkeySet = approveInvokeReportFormEvent.getCalPersonIds();
            QFilter filter = new QFilter("id", "in", calTableIdkeySet);
            String idList = SerializationUtils.toJsonString(filter);
            showParameter.setCustomParam("filter", idList);
            // referreport "1" opens the detail report and passes its sum type; any other value
            // opens the summary report.
            if ("1".equals(reportType)) {
                showParameter.setFormId("hsas_salarydetailrpt_inh");
                showParameter.setCustomParam("sumtypesign", sumtype);
            } else {
                showParameter.setFormId("hsas_salarysumrpt_inh");
            }
            showParameter.setCustomParam("displayscheme", reportSchemeId);
            showParameter.setCustomParam("isshowtotal", isdisplaytotal);
            // Uses the currency the parent cached as "calcurrency". When none is cached, it loads
            // the bd_currency record with id 1 and passes it serialized to Base64.
            String currencyStr = this.getView().getParentView().getPageCache().get("calcurrency");
            if (null == currencyStr) {
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bd_currency");
                QFilter currencyFilter = new QFilter("id", "=", 1);
                DynamicObject currencyDy =
                    serviceHelper.queryOne("id,name,amtprecision,priceprecision,sign", new QFilter[] {currencyFilter});
                currencyStr = SerializationUtils.serializeToBase64(currencyDy);
            }
            showParameter.setCustomParam("calcurrency", currencyStr);
            showParameter.setCustomParam("isExportByParentMethod", Boolean.TRUE);
            showParameter.setCustomParam("schemename", schemename);
            // Sets the caption of the report's form configuration to the scheme name before
            // showing it.
            FormConfig formConfig = FormMetadataCache.getFormConfig(showParameter.getFormId());
            formConfig.setCaption(new LocaleString(schemename));
            showParameter.setFormConfig(formConfig);
            pageId = showParameter.getPageId();
            this.getView().showForm(showParameter);
        }
        // Caches the embedded page id under the scheme name, so exportData can find and export
        // that view later.
        this.getView().getPageCache().put("reportPage_" + schemename, pageId);
    }

    /**
     * 移除保存失败的核算记录
     */
    protected void removeSaveFailList(Map<String, Integer> entryCalTableIds) {
        IAppCache appCache = AppCache.get(this.getView().getParentView().getPageId());
        List<String> saveFailList = (List<String>)appCache.get("saveFailList", List.class);
        if (!CollectionUtils.isEmpty(saveFailList)) {
            for (String idStr : saveFailList) {
                entryCalTableIds.remove(idStr);
            }
        }
    }

    /**
     * In preview, matches the records' non-abandoned pay details; otherwise matches the given pay
     * detail ids. With no ids it uses id = 0, so the list shows nothing. Example: ids [] gives id
     * = 0, and [7,9] gives id in [7,9].
     */
    private QFilter getPayDetailFilter(List<Long> calTableIdkeySet, List<Long> payDetailIdkeySet) {
        QFilter filter;
        String ispreview = (String)this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (StringUtils.isNotEmpty(ispreview)) {
            filter = new QFilter("calpersonid", "in", calTableIdkeySet);
            filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        } else if (!CollectionUtils.isEmpty(payDetailIdkeySet)) {
            filter = new QFilter("id", "in", payDetailIdkeySet);
        } else {
            filter = new QFilter("id", "=", 0L);
        }
        return filter;
    }

    /**
     * When no map is passed, builds one from the parent's calentryentity rows, skipping blank and
     * "0" ids. It stores the result as both the current set and the baseline.
     */
    protected Map<String, Integer> getEntryCalTablesIds(SWCPageCache pageCache, Map<String, Integer> map) {
        Map<String, Integer> entryCalTableIds = map;
        if (entryCalTableIds == null) {
            DynamicObjectCollection dynamicObjectCollection =
                this.getView().getParentView().getModel().getEntryEntity("calentryentity");
            entryCalTableIds = new LinkedHashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String calPersonId = dynamicObject.getString("calpersonid");
                if (StringUtils.isNotBlank(calPersonId) && !"0".equals(calPersonId)) {
                    entryCalTableIds.put(dynamicObject.getString("calpersonid"), 1);
                }
            }
        }
        pageCache.put("entryCalTableIds", entryCalTableIds);
        pageCache.put("origCalTableIds", entryCalTableIds);
        return entryCalTableIds;
    }

    /**
     * Collects pay detail ids for entry rows still in the cached entry map that have a pay detail
     * id other than "0". It adds pay details for records added in this session that are still
     * present, and stores the result as both current and original. entryCalTableIds must already
     * be cached.
     */
    protected Map<String, Integer> getEntryCalPayDetailIds(SWCPageCache pageCache) {
        Map<String, Integer> entryCalPayDetailIds = new LinkedHashMap<>(16);
        DynamicObjectCollection dynamicObjectCollection =
            this.getView().getParentView().getModel().getEntryEntity("calentryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String calPersonId = dynamicObject.getString("calpersonid");
            String payDetailId = dynamicObject.getString("paydetailid");
            if (StringUtils.isNotBlank(calPersonId) && !"0".equals(calPersonId) && !"0".equals(payDetailId)) {
                if (((Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class)).containsKey(calPersonId)) {
                    entryCalPayDetailIds.put(dynamicObject.getString("paydetailid"), 1);
                }
            }
        }
        // 获取单据中待新增的薪资核算结果id
        Set<String> allAddCalPersonIds = (Set<String>)pageCache.get("allAddCalPersons", Set.class);
        // Records added in this session have no entry rows yet, so their pay details are looked up
        // from the calculation records.
        if (!CollectionUtils.isEmpty(allAddCalPersonIds)) {
            Set<Long> unPayDetailCalPersonIds = new HashSet<>(allAddCalPersonIds.size());
            Map<String, Integer> currentEntryIds = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
            allAddCalPersonIds.stream().filter(currentEntryIds::containsKey)
                .forEach(calPersonId -> unPayDetailCalPersonIds.add(Long.valueOf(calPersonId)));
            Map<Long, Set<Long>> payDetails =
                HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
            for (Map.Entry<Long, Set<Long>> longSetEntry : payDetails.entrySet()) {
                Set<Long> calPayDetailIds = longSetEntry.getValue();
                for (Long calPayDetailId : calPayDetailIds) {
                    entryCalPayDetailIds.put(String.valueOf(calPayDetailId), 1);
                }
            }
        }
        pageCache.put("entryPayDetailIds", entryCalPayDetailIds);
        pageCache.put("origPayDetailIds", entryCalPayDetailIds);
        return entryCalPayDetailIds;
    }

    /**
     * Counts the distinct person versions and salary files among the calperson rows whose
     * calresultid is in the map's keys, and writes them to the parent's header. Example: persons
     * {10,10,11} and files {7,8,8} give 2 and 2.
     */
    private void updateTotalSum(Map<String, Integer> map) {
        if (map == null) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> keySet = map.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        QFilter filter = new QFilter("calresultid", "in", keySet);
        DynamicObject[] queryResults = helper.query("id,calresultid,personhrv.id,salaryfile.id", new QFilter[] {filter});
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        for (DynamicObject calTableDy : queryResults) {
            long personId = calTableDy.getLong("personhrv.id");
            long salaryFileId = calTableDy.getLong("salaryfile.id");
            personIdSet.add(personId);
            salaryFileIdSet.add(salaryFileId);
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        parentModel.setValue("totalpersonnum", personIdSet.size());
        parentModel.setValue("totalsalaryfilenum", salaryFileIdSet.size());
        // Clears the changed flag so that refreshing the totals does not mark the bill as
        // modified.
        parentModel.setDataChanged(false);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Selects records of the bill's tasks that the user may see, in AUDIT or APPROVALED_NOT_PASS
     * status, not stopped or on hold, and with calmainid 0. A null permission rule list adds no
     * restriction here, unlike in filterDeleteCalPersonStatus.
     */
    private QFilter[] getQueryFilters() {
        List<Long> calTaskIds = getCalTaskId();
        QFilter filter = new QFilter("caltask.id", "in", calTaskIds);
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter.and(qFilter);
            }
        }
        filter.and("calstatus", "in",
            Arrays.asList(CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
        QFilter onHoldQFilter = new QFilter("onholdstatus", "!=",
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        onHoldQFilter
            .and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
        filter.and(onHoldQFilter);

        QFilter summaryFilter = new QFilter("calmainid", "=", 0L);
        filter.and(summaryFilter);

        return new QFilter[] {filter};
    }

    /**
     * Reloads the bill's template and reports whether any scheme entry shows pay details
     * (referreport "3"); this decides whether adding records checks for missing pay details.
     */
    private boolean isTblContainPayView() {
        Long approvebilltplvId =
            (Long)this.getView().getParentView().getModel().getDataEntity().get("approvebilltplv.id");
        QFilter filter = new QFilter("id", "=", approvebilltplvId);
        logger.info("[isTblContainPayView] approvebilltplvId:{0}", approvebilltplvId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hsas_approvebilltpl",
            "id,schemeentryentity.referreport", new QFilter[] {filter});
        if (dynamicObjects.length > 0) {
            DynamicObjectCollection schemeEntry = dynamicObjects[0].getDynamicObjectCollection("schemeentryentity");
            for (DynamicObject dy : schemeEntry) {
                String type = dy.getString("referreport");
                if ("3".equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the calculation task ids from the parent's multi-valued "caltasks" field; the list is
     * empty when there is no parent view or no data entity.
     */
    private List<Long> getCalTaskId() {
        List<Long> calTaskIds = new ArrayList<>(10);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            if (dataEntity != null) {
                DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");
                for (DynamicObject caltask : caltasks) {
                    calTaskIds.add(caltask.getLong("fbasedataid_id"));
                }
            }

        }
        return calTaskIds;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            // Runs the export only when the user confirms the prompt from confirmExportTips.
            case "confirmExport":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    exportData();
                }
                break;
            // Continues an add that closedCallBack paused to warn about records without pay
            // details; the selection comes back from this view's page cache, where closedCallBack
            // stored it as JSON.
            case "caltableapproveaddclose":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
                    Map<String, Integer> entryMap = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
                    Map<String, Integer> deleteMap = (Map<String, Integer>)pageCache.get("deleteCalTableIds", Map.class);
                    String selectRowIdJson = getPageCache().get("selectRowIds");
                    List<String> selectRowIds =
                        (List<String>)SerializationUtils.fromJsonString(selectRowIdJson, List.class);
                    Set<String> allAddCalPersonIds = (Set<String>)pageCache.get("allAddCalPersons", Set.class);
                    if (CollectionUtils.isEmpty(allAddCalPersonIds)) {
                        allAddCalPersonIds = new HashSet<>(selectRowIds);
                    } else {
                        allAddCalPersonIds.addAll(selectRowIds);
                    }
                    pageCache.put("allAddCalPersons", allAddCalPersonIds);
                    // Same cache update, grid rebuild and overview refresh as the direct add path
                    // in closedCallBack.
                    updateCache(pageCache, entryMap, deleteMap, selectRowIds);
                    this.rebuildGrid();
                    this.getView().getParentView().invokeOperation("refreshoverview");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        String actId = e.getActionId();
        // Only the lookup list returns a ListSelectedRowCollection; the delete and export dialogs
        // return maps, handled below.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;
            if ("caltableapproveaddclose".equals(actId)) {
                List<String> selectRowIdStrings = new ArrayList<>(collection.size());
                List<Long> selectRowIds = new ArrayList<>(collection.size());
                for (ListSelectedRow rowCollection : collection) {
                    Object primaryKeyValue = rowCollection.getPrimaryKeyValue();
                    selectRowIds.add((Long)primaryKeyValue);
                    selectRowIdStrings.add(String.valueOf(primaryKeyValue));
                }
                // When the template has a pay detail view and any selected record has paystatus
                // UNCREATE, the add waits for confirmation. Example: 5 selected with 2 uncreated
                // prompts with the count 2, and confirmCallBack then finishes the add.
                if (isTblContainPayView()) {
                    QFilter filter = new QFilter("id", "in", selectRowIds);
                    filter.and("paystatus", "=", PayStateEnum.UNCREATE.getCode());

                    SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calperson");
                    int count = swcDataServiceHelper.count(new QFilter[] {filter});

                    if (count > 0) {
                        this.getPageCache().put("selectRowIds", SerializationUtils.toJsonString(selectRowIdStrings));
                        this.getView()
                            .showConfirm(MessageFormat.format(ResManager.loadKDString(
                                "识别到选择了{0}条核算记录未生成发放明细，是否继续添加？",
                                "HSASCalTableApprovalPlugin_0", "swc-hsas-formplugin"), count),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("caltableapproveaddclose"));
                        return;
                    }
                }
                // allAddCalPersons accumulates every record added in this session, so
                // getEntryCalPayDetailIds can look up pay details for records that have no entry
                // rows yet.
                SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
                Set<String> allAddCalPersonIds = (Set<String>)pageCache.get("allAddCalPersons", Set.class);
                if (CollectionUtils.isEmpty(allAddCalPersonIds)) {
                    allAddCalPersonIds = new HashSet<>(selectRowIdStrings);
                } else {
                    allAddCalPersonIds.addAll(selectRowIdStrings);
                }
                pageCache.put("allAddCalPersons", allAddCalPersonIds);
                Map<String, Integer> entryMap = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
                Map<String, Integer> deleteMap = (Map<String, Integer>)pageCache.get("deleteCalTableIds", Map.class);
                updateCache(pageCache, entryMap, deleteMap, selectRowIdStrings);
                this.rebuildGrid();
                this.getView().getParentView().invokeOperation("refreshoverview");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

        // A null result, as when the dialog is closed without returning data, changes nothing.
        if ("caltableapprovedelclose".equals(actId)) {
            @SuppressWarnings("unchecked")
            Map<String, List<Long>> delCalTableMap = (Map<String, List<Long>>)returnData;
            if (null == delCalTableMap) {
                return;
            }
            this.deleteCalApproveBillEntry(delCalTableMap.get("delCalTableIds"));
        }

        if ("caltableapproveexportclose".equals(actId)) {
            @SuppressWarnings("unchecked")
            Map<String, List<String>> exportCalTableMap = (Map<String, List<String>>)returnData;
            if (null == exportCalTableMap) {
                return;
            }
            List<String> exportSchemes = exportCalTableMap.get("exportSchemes");
            List<String> exportSeqs = exportCalTableMap.get("exportSeq");
            SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
            Map<String, Integer> entryCalTableIds = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
            SWCPageCache curPageCache = new SWCPageCache(this.getView());
            curPageCache.put("exportSchemes", exportSchemes);

            // Builds the container "reportflex" with one child panel per chosen sequence,
            // "reportflex" plus the sequence, for invokeReportForm in export mode.
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey("reportflex");
            for (String seq : exportSeqs) {
                FlexPanelAp panelAp = new FlexPanelAp();
                panelAp.setKey("reportflex" + seq);
                flexPanelAp.getItems().add(panelAp);
            }

            this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
            String currentIndex = (String)pageCache.get("currentIndex", String.class);
            // The currently shown scheme is not loaded again; exportData finds it through the page
            // id cached when it was displayed.
            for (String seq : exportSeqs) {
                if (!StringUtils.equals(currentIndex, seq)) {
                    invokeReportForm(entryCalTableIds, Integer.parseInt(seq), true, pageCache);
                }
            }
            confirmExportTips();
        }

    }

    /**
     * Adds each selected id to the entry map, creating an ordered map when it is empty or absent,
     * and removes it from the delete map. It also clears the failed-save list and recomputes the
     * pay detail ids from the new entry set.
     */
    protected void updateCache(SWCPageCache pageCache, Map<String, Integer> entryMap, Map<String, Integer> deleteMap,
        List<String> selectRowIds) {
        if (!CollectionUtils.isEmpty(entryMap)) {
            for (String id : selectRowIds) {
                entryMap.put(id, 1);
                if (!CollectionUtils.isEmpty(deleteMap)) {
                    deleteMap.remove(id);
                }
            }
        } else {
            entryMap = new LinkedHashMap<>(16);
            for (String id : selectRowIds) {
                entryMap.put(id, 1);
                if (!CollectionUtils.isEmpty(deleteMap)) {
                    deleteMap.remove(id);
                }
            }
        }
        pageCache.put("entryCalTableIds", entryMap);
        pageCache.put("deleteCalTableIds", deleteMap);
        // 清除保存失败记录
        IAppCache appCache = AppCache.get(this.getView().getParentView().getPageId());
        // Once the failed-save list is removed, removeSaveFailList stops dropping those ids on the
        // next rebuild.
        appCache.remove("saveFailList");
        
        Map<String, Integer> entryPayDetailsIdMap = queryPayDetailIdList(entryMap);
        pageCache.put("entryPayDetailIds", entryPayDetailsIdMap);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Removes the "approveStatus" and "ispreview" entries held in the application cache under
        // this view's page id when the page is released.
        super.pageRelease(e);
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        appCache.remove("approveStatus");
        appCache.remove("ispreview");
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        String newStr = subTabKey.substring(subTabKey.indexOf('_') + 1);

        // 页签键形如 tabpageap_0，取下划线后的序号
        int currentIndex = Integer.parseInt(newStr);
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        // Stored in the parent cache so that later rebuilds render the same tab. Example:
        // "tabpageap_2" gives index 2.
        pageCache.put("currentIndex", currentIndex);

        Map<String, Integer> entryCalTableIds = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
        invokeReportForm(entryCalTableIds, currentIndex, false, pageCache);
    }

    private void confirmExportTips() {
        // The callback id "confirmExport" routes the answer to exportData through confirmCallBack.
        this.getView().showConfirm(
            ResManager.loadKDString("确定引出？", "CalApproveBillTplTips_47", "swc-hsas-formplugin"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmExport"));
    }

    /**
     * For each chosen scheme, finds the embedded view by its cached page id and skips schemes
     * without one. A pay detail list runs its "exportlist" operation; a report is refreshed when
     * it has no task result yet, then exported to Excel and downloaded. Each view is closed after
     * export.
     */
    private void exportData() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        List<String> exportSchemes = (List<String>)pageCache.get("exportSchemes", List.class);
        if (CollectionUtils.isEmpty(exportSchemes)) {
            return;
        }
        // export
        for (String scheme : exportSchemes) {
            String reportPageId = getView().getPageCache().get("reportPage_" + scheme);
            if (null == reportPageId) {
                continue;
            }
            IFormView view = getView().getView(reportPageId);
            if (null == view) {
                continue;
            }
            String entityId = view.getEntityId();
            if (entityId.contains("hsbp_nosearch_list_noset")) {
                view.invokeOperation("exportlist");
                getView().sendFormAction(view);
                view.close();
                continue;
            }
            ReportList reportList = view.getControl("reportlistap");
            if (null != reportList) {
                AbstractReportListModel model = (AbstractReportListModel)reportList.getReportModel();
                ReportTaskResult result = model.getReportTaskResult();
                if (result == null) {
                    ((ReportView)view).refresh();
                }
                String url = reportList.exportExcel();
                // Any "attachId=" in the exported URL is replaced with "noattachId=" before the
                // download starts.
                if (url.contains("attachId=")) {
                    url = url.replace("attachId=", "noattachId=");
                }
                getView().download(url);
                getView().sendFormAction(view);
                view.close();
            }

        }

    }

    /**
     * Passes the event through the proxy for the report filter extension point, with
     * DefaultApproveInvokeReportFormExtService as the default; callers read the possibly changed
     * id lists back from the event.
     */
    private void filter(ApproveInvokeReportFormEvent approveInvokeReportFormEvent) {
        HRPluginProxy<IApproveInvokeReportFormExtService> hrPluginProxy =
            HRPlugInProxyFactory.create(new DefaultApproveInvokeReportFormExtService(),
                IApproveInvokeReportFormExtService.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveInvokeReportFormExtService#filter", null);
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.filter(approveInvokeReportFormEvent);
            return null;
        });
        logger.info("IApproveInvokeReportFormExtService end event");
    }

}
