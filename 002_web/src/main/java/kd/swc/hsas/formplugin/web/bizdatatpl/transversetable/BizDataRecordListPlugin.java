/*
 * Shows business data records as a wide list: each business item in the selected item group
 * becomes an extra entity property and list column, and the list also supports reject, abandon,
 * usage-detail and Excel export actions. The item group id is read from an app cache keyed by this
 * page id, and the filter, column, entity-type and export paths all use it. Item group detail and
 * the data-type map are cached in fields so repeated list events do not query again. Reject and
 * abandon run in two passes: the first pass stores the qualifying ids and opens a confirmation
 * form, and closedCallBack then invokes the same operation again with a flag that lets it through.
 * Export counts the matching rows, opens a progress form, then fills a streaming workbook page by
 * page on a pool in the background, and writes the file once a latch reaches zero.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataEntityTypeBillList;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListExportService;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListService;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.BizDataRecordExportProgressInfo;
import kd.swc.hsas.formplugin.web.bizdatatpl.BizCalTaskCalPeriodRel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class BizDataRecordListPlugin extends SWCDataBaseList {
    public final Log log = LogFactory.getLog(BizDataRecordListPlugin.class);
    private static final String DONOTHING_VIEWDETAIL = "donothing_viewdetail";
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final int TEXT_DEFAULT_LENGTH = 1000;
    private static final int NUM_DEFAULT_LENGTH = 10;
    private static final String CLOSE_LABEL = "donothing_close";
    private static final String BIZITEMGROUP = "bizitemgroup";
    /**
     * Item group detail keyed by group id, filled on demand by the column and entity-type
     * builders; a null lookup result is stored too, but get then returns null again, so that group
     * is fetched anew next time.
     */
    private Map<Long, DynamicObject> cacheBizItemMap = new HashMap<>(16);
    /**
     * Maps a data type id to its storage type code; built lazily by getCacheDataTypeMap and kept
     * for the life of this plugin instance.
     */
    private Map<Long, String> cacheDataTypeMap;
    /**
     * Created once by createBillList and then returned on every later control request for the list
     * key.
     */
    private BizDataEntityTypeBillList billList;
    /**
     * Prefix only; the page id is appended so each open page has its own cache region for reject
     * and abandon ids.
     */
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    private static final String CALLBACK_INVOKE = "callback_invoke";
    private static final String EXPORT = "donothing_export";
    // 导出配置
    public static final Integer PAGE_SIZE = 100;
    private static final String MODULE_NAME = "swc-hsas-formplugin";
    /**
     * Passed to the SXSSFWorkbook constructor, but the export sheet later sets its own window to
     * -1.
     */
    public static final int ROW_ACCESS_WINDOWS_SIZE = PAGE_SIZE;
    public static final int MAX_THREAD_COUNT = 5;
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    /**
     * Static, so the five threads are shared by the page tasks of every export running in this
     * process.
     */
    public static final ExecutorService HSAS_BIZDATARECORD_EXPORT_EXCEL_POOL = ThreadPools.newExecutorService(
            "HSAS_BIZDATARECORD_EXPORT_EXCEL_POOL", MAX_THREAD_COUNT);
    /**
     * Upper bound the export task waits for all page tasks; if it passes, the file is not written.
     */
    public static final int MAX_EXPORT_AWAIT_MINUTES = 30;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // closedCallBack sets this variable when it invokes the operation a second time, so the
        // confirmed operation runs without reopening the confirmation form.
        if (source.getOption().tryGetVariableValue(CALLBACK_INVOKE, new RefObject())) {
            return;
        }
        if (SWCStringUtils.equals(operateKey, CLOSE_LABEL)) {
            pageCloseEvent();
        } else if (SWCStringUtils.equals(operateKey, "donothing_abandon")) {
            // Cancelled here so the first click only gathers ids and asks for confirmation; the
            // real operation runs from closedCallBack.
            args.setCancel(true);
            this.doAbandon();
        } else if (SWCStringUtils.equals(operateKey, "donothing_reject")) {
            args.setCancel(true);
            this.doReject();
        }
    }

    private void doReject() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        SWCDataServiceHelper bizDataRecordHelper =
            new SWCDataServiceHelper("hsas_bizdatarecord");
        BizDataHelper helper = new BizDataHelper();
        // The helper narrows the selection to the ids that may be rejected; the notification below
        // lists the conditions the rows must meet.
        List<Long> rejectIdList = helper.filterRejectIdList(selectedRows, bizDataRecordHelper);
        if (rejectIdList.size() == 0 || rejectIdList.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择数据来源为“前端提报”且使用次数=0，数据状态为“已审核”的数据。",
                    "BizDataTplListPlugin_0", MODULE_NAME, new Object[0]));
            return;
        }
        // The ids go into an app-level cache region of this page. The operation reads them back
        // from there with the page id it is given, so concurrent pages keep their own ids.
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY + this.getView().getPageId());
        appCache.put("rejectIdList", rejectIdList);
        int rejectCount = rejectIdList.size();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Both the qualifying count and the full selection count go to the confirmation form, so
        // it can show them side by side.
        showParameter.setCustomParam("rejectCount", rejectCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("operate", "reject");
        showParameter.setCaption(ResManager.loadKDString("驳回确认", "BizDataTplListPlugin_1", MODULE_NAME,
            new Object[0]));
        // The action id is the same as the operation key, which is how closedCallBack knows which
        // operation to invoke again.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
        this.getView().showForm(showParameter);
    }

    private void doAbandon() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> abandonIdList = this.filterAbandonIdList(selectedRows);
        if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据状态为“已审核”的数据。",
                            "BizDataTplListPlugin_3", MODULE_NAME, new Object[0]));
            return;
        }
        // Same page-scoped region that reject uses, under a different key, so both id lists can
        // exist at once.
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY + this.getView().getPageId());
        appCache.put("abandonIdList", abandonIdList);
        int abandonCount = abandonIdList.size();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("abandonCount", abandonCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("operate", "abandon");
        showParameter.setCaption(ResManager.loadKDString("废弃确认", "BizDataTplListPlugin_4", MODULE_NAME,
                new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
        this.getView().showForm(showParameter);
    }

    /**
     * Keeps only the selected ids whose auditstatus is "C", e.g. selecting ids 1, 2 and 3 where
     * only 2 has status C returns [2]. The cast expects Long primary keys.
     */
    private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows){
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        filter.and("auditstatus", "=", "C");
        SWCDataServiceHelper recurHelper =
                new SWCDataServiceHelper("hsas_bizdatarecord");
        BizDataHelper bizDataHelper = new BizDataHelper();
        List<Long> abandonIdList = bizDataHelper.getBizDataIdList(recurHelper, filter);
        return abandonIdList;
    }

    /**
     * Closes this view and its parent only when there is a parent, then sends the pending actions
     * to the parent view so the client gets them.
     */
    private void pageCloseEvent() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            this.getView().close();
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // 添加列过滤器缓存
        cacheColumnFilter(event);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            // The filter 1 != 1 matches no row, so the list opens empty when it has no parent
            // view.
            event.getQFilters().add(new QFilter("1", "!=", 1));
            return;
        }
        String parentEntityId = parentView.getEntityId();
        // For any other parent form the method returns here, so none of the filters below, the
        // permission filter included, are added.
        if (!SWCStringUtils.equals(parentEntityId, "hsas_bizdatarecordlist")) {
            return;
        }
        DynamicObject bizItemGroupObj = (DynamicObject) parentView.getModel().getValue(BIZITEMGROUP);
        if (SWCObjectUtils.isEmpty(bizItemGroupObj)) {
            event.getQFilters().add(new QFilter("1", "!=", 1));
        } else {
            // The group id is taken from the page-keyed app cache, not from the parent field
            // value; the field is only used to check that a group was chosen.
            ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
            Long bizItemGroupId = (Long) appCache.get(this.getView().getPageId() + "_cachegroupid",
                Long.class);
            event.getQFilters().add(new QFilter("bizdataaccesstpl", "=", bizItemGroupId));
        }
        // Optional custom parameters narrow the list further, first to one salary file.
        if (this.getView().getFormShowParameter().getCustomParam("salaryFileId") != null) {
            Long salaryFileId = (Long)this.getView().getFormShowParameter().getCustomParam("salaryFileId");
            event.getQFilters().add(new QFilter("salaryfile.id", "=", salaryFileId));
        }

        if(this.getView().getFormShowParameter().getCustomParam("bizDataRecordIds") != null) {
            String bizDataRecordIds = (String)this.getView().getFormShowParameter().getCustomParam("bizDataRecordIds");
            log.info("bizdatarecordlist get bizDataRecordIds is:{}", bizDataRecordIds);
            // The parameter is a JSON array string, e.g. "[11,12]" becomes the set {11, 12} for an
            // id-in filter.
            JSONArray bizDataRecordIdArray = JSONArray.parseArray(bizDataRecordIds);
            Set<Long> bizDataRecordSet = new HashSet<>(bizDataRecordIdArray.size());
            for (int i = 0; i < bizDataRecordIdArray.size(); i ++) {
                bizDataRecordSet.add(bizDataRecordIdArray.getLong(i));
            }
            event.getQFilters().add(new QFilter("id", "in", bizDataRecordSet));
        }
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_bizdatarecord",
                "47150e89000000ac");
        // Without all-org permission, rows are limited to salary files whose org is in the
        // permitted set.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            event.getQFilters().add(new QFilter("salaryfile.org", "in", hasPermOrgResult.getHasPermOrgs()));
        }
        // Called again after the filters above have been added; each call overwrites the cached
        // columnFilterList with the event's merged filters at that moment.
        cacheColumnFilter(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Map <String, String> rsMap = (Map)closedCallBackEvent.getReturnData();
        // Only an "ok" result from the confirmation form leads to further action; a cancelled or
        // empty return does nothing.
        if (rsMap != null && "ok".equals(rsMap.get("operate"))) {
            OperateOption option = OperateOption.create();
            // The user id and page id travel in the option so the operation can find the id list
            // stored under this page's cache region.
            option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            option.setVariableValue("pageId", this.getView().getPageId());
            // Makes beforeDoOperation return early for this second call instead of opening the
            // confirmation form again.
            option.setVariableValue(CALLBACK_INVOKE, "true");
            if (SWCStringUtils.equals(actionId, "donothing_reject")) {
                option.setVariableValue("opreason", rsMap.get("opreason"));
                this.getView().invokeOperation("donothing_reject", option);
            } else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
                option.setVariableValue("opreason", rsMap.get("opreason"));
                this.getView().invokeOperation("donothing_abandon", option);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        // The returned list replaces the default columns; it can be the original list unchanged
        // when no item group is available.
        List<IListColumn> newColumns = this.buildBizDataCloumns(columns);
        args.setListColumns(newColumns);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        FormOperate op = (FormOperate) args.getSource();
        ListSelectedRow listFocusRow;
        switch (operateKey) {
            case DONOTHING_VIEWDETAIL:
                listFocusRow = source.getListFocusRow();
                this.openCalTaskAndCalPeriodRel(listFocusRow);
                break;
            case "donothing_abandon":
                ((IEntityOperate) op).setCancelRefresh(false);
                break;
            case "donothing_reject":
                ((IEntityOperate) op).setCancelRefresh(false);
                break;
            case EXPORT:
                // Export runs after the operation so the current selection and cached filters are
                // read at that point.
                this.doExport();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in a provider that fills the dynamic business item values into each loaded page of
        // rows.
        args.setListDataProvider(new BizDataRecordLoadDataImpl());
    }

    /**
     * Loads a page through the base provider, then adds the item properties to that page's row
     * type and lets the service fill the item values using the data-type map.
     */
    public class BizDataRecordLoadDataImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection bizDataRecordDatas = super.getData(start, limit);
            if (bizDataRecordDatas == null || bizDataRecordDatas.size() == 0) {
                return bizDataRecordDatas;
            }
            // Adds item properties directly to the loaded collection's type; a null return, when
            // no group is set, is ignored here and the rows keep their base type.
            addMainEntityType((MainEntityType)bizDataRecordDatas.getDynamicObjectType());
            BizDataRecordListService service = new BizDataRecordListService();
            Map<Long, String> dataTypeMap = getCacheDataTypeMap();
            service.getBizDataRecordDatas(bizDataRecordDatas, dataTypeMap);
            return bizDataRecordDatas;
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs event) {
        super.getEntityType(event);
        // Replaces the list entity type with one that also carries a property per business item,
        // so the item columns can bind to fields.
        event.setNewEntityType(getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs event) {
        super.onGetControl(event);
        String key = event.getKey();
        Control customControl = null;
        // Only the bill list key gets a custom control; every other key keeps whatever the base
        // class supplied.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }

        if (customControl != null) {
            event.setControl(customControl);
        }
    }

    /**
     * Builds the item-aware bill list on first use, binds it to this list view and form, and swaps
     * it into the layout tree in place of the control with the same key.
     */
    protected BillList createBillList(String key) {
        if (this.billList != null) {
            return this.billList;
        } else {
            this.billList = new BizDataEntityTypeBillList(this.getEntityType());
            this.billList.setKey(key);
            this.billList.setEntityId("hsas_bizdatarecord");
            ListView listView = (ListView) this.getView();
            this.billList.setBillFormId(listView.getBillFormId());
            this.billList.setView(listView);
            Container rootControl = (Container) this.getView().getRootControl();
            this.replaceBillList(rootControl.getItems(), this.billList);
            return this.billList;
        }
    }

    /**
     * Depth-first search by key; a match replaces the item in place and ends the current level
     * only, so a match inside a nested container lets the outer loop keep scanning.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); ++i) {
            Control control = (Control) items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }

            if (control instanceof Container) {
                this.replaceBillList(((Container) control).getItems(), billList);
            }
        }

    }

    /**
     * Works on a clone of the cached metadata type; if cloning throws, or no item properties could
     * be added, the cached type is returned as it is.
     */
    private MainEntityType getEntityType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_bizdatarecord");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }

        if (mainEntityType == null) {
            return mainType;
        } else {
            MainEntityType returnEntityType = this.addMainEntityType(mainEntityType);

            if (returnEntityType == null) {
                return mainType;
            }
            return returnEntityType;
        }

    }

    /**
     * Returns null when the page has no group id, the group detail is empty, or it has no entries;
     * otherwise it adds one property per item and returns the same type it was given.
     */
    private MainEntityType addMainEntityType(MainEntityType mainEntityType) {
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(this.getView().getPageId() + "_cachegroupid",
            Long.class);
        if (bizItemGroupId == null) {
            return null;
        }
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject bizItemGroupDetailObj = this.cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            this.cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }

        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return null;
        }
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if (bizItemColl == null || bizItemColl.size() == 0) {
            return null;
        }
        Map<Long, String> dataTypeMap = this.getCacheDataTypeMap();

        for(DynamicObject bizItemEntryObj : bizItemColl) {
            DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
            // Each entry must have a bizitem with a datatype, since both are dereferenced without
            // checks here, unlike the column builder which skips entries with an empty bizitem.
            DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);
            this.addBizItemProp(bizItemObj, dataType, mainEntityType);
        }

        return mainEntityType;
    }

    /**
     * Builds the map from the data types the helper returns, using storagetype as the value; an
     * empty lookup result is returned but not cached, so the next call queries again.
     */
    private Map<Long, String> getCacheDataTypeMap(){
        // 缓存业务项数据类型map
        if (cacheDataTypeMap != null && cacheDataTypeMap.size() > 0) {
            return cacheDataTypeMap;
        }
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject[] dataTypeArray = bizDataRecordListHelper.getDataType();
        if (dataTypeArray == null || dataTypeArray.length == 0) {
            return new HashMap<>(16);
        }
        Map<Long, String> dataTypeMap = new HashMap<>(16);
        for (DynamicObject dataTypeObj : dataTypeArray) {
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeObj.getString("storagetype");
            dataTypeMap.put(dataTypeId, dataType);
        }
        cacheDataTypeMap = dataTypeMap;
        return dataTypeMap;
    }

    /**
     * Adds one property named by the lower-cased item number, which matches the column keys built
     * in addBizItemColumns; a data type that matches none of the four codes adds nothing.
     */
    private void addBizItemProp(DynamicObject bizItemObj, String dataType, DynamicObjectType mainEntityType){
        String bizItemNumber = bizItemObj.getString("number");
        String bizItemName = bizItemObj.getString("name");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            // A datalength of 0 means no length was set, so 1000 is used; e.g. 0 gives 1000 and
            // 200 gives 200.
            property.setMaxLenth(bizItemObj.getInt("datalength") == 0
                ? TEXT_DEFAULT_LENGTH : bizItemObj.getInt("datalength"));
            mainEntityType.addProperty(property);
        } else if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalProp property = new DecimalProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            // Numeric items use precision 23; the scale comes from scalelimit, e.g. "4" gives 4
            // and an empty value gives 10. A non-numeric scalelimit would make parseInt throw.
            property.setPrecision(23);
            String scalelimit = bizItemObj.getString("scalelimit");
            if (SWCStringUtils.isEmpty(scalelimit)) {
                property.setScale(NUM_DEFAULT_LENGTH);
            } else {
                property.setScale(Integer.parseInt(scalelimit));
            }
            property.setZeroShow(true);
            property.setEnableNull(true);
            mainEntityType.addProperty(property);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            DateProp property = new DateProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            mainEntityType.addProperty(property);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // Amount items are held as text with a fixed maximum length of 50 rather than as
            // decimals.
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setMaxLenth(50);
            mainEntityType.addProperty(property);
        }
    }

    /**
     * Puts the first four base columns first, then one column per business item, then the rest of
     * the base columns; the incoming list must hold at least four columns.
     */
    private List<IListColumn> buildBizDataCloumns(List<IListColumn> columns){
        List<IListColumn> newColumns = new ArrayList<>(10);
        // 固定前四列
        for (int i = 0; i <= 3; i++) {
            // The first four columns are marked fixed before any early return, so they stay fixed
            // even when the original list is returned unchanged.
            columns.get(i).setFixed(true);
            newColumns.add(columns.get(i));
        }
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(
            this.getView().getPageId() + "_cachegroupid", Long.class);
        if (bizItemGroupId == null) {
            // Returns the original list, not newColumns, so no item columns appear when the page
            // has no group id.
            return columns;
        }
        DynamicObject bizItemGroupDetailObj = this.cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            this.cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }

        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return columns;
        }
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if (bizItemColl == null || bizItemColl.size() == 0) {
            return columns;
        }

        // 缓存业务项数据类型map
        Map<Long, String> dataTypeMap = this.getCacheDataTypeMap();

        for (DynamicObject bizItemObj : bizItemColl) {
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemInfo)) {
                continue;
            }
            String bizItemNumber = bizItemInfo.getString("number");
            String bizItemName = bizItemInfo.getString("name");
            DynamicObject dataTypeObj = bizItemInfo.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);
            // Columns follow the order of the group entries; entries with an empty bizitem are
            // skipped.
            this.addBizItemColumns(bizItemNumber, bizItemName, dataType, newColumns);
        }
        // 追加原有的其余列
        for (int i = 4; i < columns.size(); i++) {
            newColumns.add(columns.get(i));
        }
        return newColumns;
    }

    private void addBizItemColumns(String number, String name, String dataType, List<IListColumn> columns) {
        // Only numeric items get a decimal column with zeros shown; text, date, amount and unknown
        // or null types all get a plain column.
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setCaption(new LocaleString(name));
            // Key and list field key are both the lower-cased item number, so the column binds to
            // the property added in addBizItemProp.
            decimalCol.setKey(number.toLowerCase());
            decimalCol.setListFieldKey(number.toLowerCase());
            decimalCol.setZeroShow(true);
            columns.add(decimalCol);
        } else {
            ListColumn column = new ListColumn();
            column.setCaption(new LocaleString(name));
            column.setKey(number.toLowerCase());
            column.setListFieldKey(number.toLowerCase());
            columns.add(column);
        }
    }

    /**
     * Opens the usage relation list in a modal lookup, filtered to the records the helper links to
     * the focused record; a missing primary key opens nothing.
     */
    private void openCalTaskAndCalPeriodRel(ListSelectedRow listFocusRow) {
        Long bizDataRecordId = (Long)listFocusRow.getPrimaryKeyValue();
        if (bizDataRecordId == null) {
            return;
        }
        Set<Long> bizDataRecordIsSet = new HashSet<>(1);
        bizDataRecordIsSet.add(bizDataRecordId);
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject[] nonBizDatas =  bizDataRecordListHelper.getNonBizDataRecordDatasByIds(bizDataRecordIsSet);
        Set<Long> nonBizDataIdSet = new HashSet<>(16);
        // An empty lookup leaves the set empty, and the relation list is still opened with an
        // id-in filter on that empty set.
        for (DynamicObject nonBizDataObj : nonBizDatas) {
            nonBizDataIdSet.add(nonBizDataObj.getLong("id"));
        }

        QFilter filter = new QFilter("bizdataid", "in", nonBizDataIdSet);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_calbizdatarel");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("使用详情", "BizDataTplListPlugin_2", MODULE_NAME,
                new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        showParameter.setCustomParam("pageType", "bizDataRecord");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        // The extra plugin is attached to the opened list so it handles that relation list's
        // behaviour.
        showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());
        getView().showForm(showParameter);
    }

    private void doExport() {
        // A new BillList bound to this view is used only to read the current selection for the
        // export.
        BillList billListAp = new BillList();
        billListAp.setKey(KEY_BILL_LIST_AP);
        billListAp.setEntityId("hsas_bizdatarecord");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        // 导出前端提报的计算项数据
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int index = 0; index < size; index++) {
            // 获取选中行的主键
            selectRows[index] = (Long) selectedRows.get(index).getPrimaryKeyValue();
        }

        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(
            this.getView().getPageId() + "_cachegroupid", Long.class);
        // Without a group id there is nothing to export, so a tip is shown instead.
        if (bizItemGroupId == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("暂无数据可以引出。", "BizDataRecordListPlugin_4", MODULE_NAME, new Object[0]));
            return;
        }
        QFilter[] filters = this.getQueryFilters(selectRows, bizItemGroupId);
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        // Queries the group detail again instead of reading cacheBizItemMap; an empty result ends
        // the export with no message.
        DynamicObject bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return;
        }
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        // 构建导出文件的表头
        BizDataRecordListExportService bizDataRecordListExportService = new BizDataRecordListExportService();
        Map<String, String> headerMap = bizDataRecordListExportService.getExportHeaders(bizItemColl);
        // 启动任务导出
        startExport(filters, headerMap, bizItemGroupId, bizItemColl);
    }

    /**
     * Combines the group filter, the selected ids when there are any, and every cached column
     * filter into one QFilter, returned as a one-element array.
     */
    private QFilter[] getQueryFilters(long [] selectRows, Long bizItemGroupId){
        QFilter filter = new QFilter("bizdataaccesstpl", "=", bizItemGroupId);
        if (selectRows != null && selectRows.length > 0) {
            filter.and("id", "in", selectRows);
        }
        // 缓存的列过滤条件也参与查询
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<String> columnFilterList = (List<String>)pageCache.get("columnFilterList", List.class);
        if (columnFilterList != null && columnFilterList.size() > 0) {
            for (String columnFilterStr : columnFilterList) {
                // The strings were serialized by cacheColumnFilter during setFilter, so the export
                // uses the same filters the list showed.
                QFilter columnFilter = QFilter.fromSerializedString(columnFilterStr);
                filter.and(columnFilter);
            }
        }
        QFilter [] filters = new QFilter[]{filter};
        return filters;
    }

    private void startExport(QFilter [] filters, Map<String, String> headerMap, Long bizItemGroupId,
        DynamicObjectCollection bizItemColl) {
        // 收集数值型业务项的名称和精度
        Map<Long, String> dataTypeMap = this.getCacheDataTypeMap();
        // Maps item number to data type, name and scale for numeric items only; the writer uses it
        // to format number cells, and other items are left out.
        Map<String, Map<String, Object>> bizItemDetailMap = new HashMap<>(bizItemColl.size());
        for (DynamicObject bizItemEntryObj : bizItemColl) {
            DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
            String number = bizItemObj.getString("number");
            DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);
            if (SWCStringUtils.isEmpty(dataType) || !SWCShowType.NUM.getCode().equals(dataType)) {
                continue;
            }
            Map<String, Object> decimalMap = new HashMap<>(3);
            decimalMap.put("dataType", SWCShowType.NUM.getCode());
            decimalMap.put("bizItemName", bizItemObj.get("name"));
            String scalelimit = bizItemObj.getString("scalelimit");
            if (SWCStringUtils.isEmpty(scalelimit)) {
                decimalMap.put("scale", NUM_DEFAULT_LENGTH);
            } else {
                // scalelimit follows the same rule as the list property, e.g. "2" gives scale 2
                // and an empty value gives 10.
                decimalMap.put("scale", Integer.parseInt(scalelimit));
            }
            bizItemDetailMap.put(number, decimalMap);
        }

        String downLoadTaskId = TaskUtil.getExportTaskID();
        // Counts the rows that match the export filters; the page count and the progress figures
        // below all derive from this number.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load",
                "hsas_bizdatarecord", filters);
        // 总数为0就不导出了
        if (totalElements == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无数据可以引出。", "BizDataRecordListPlugin_4", MODULE_NAME, new Object[0]));
            return;
        }
        // E.g. 250 rows with a page size of 100 give ceil(2.5) = 3 pages, so the latch starts at
        // 3.
        int totalPages = (int)Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        // 打开进度条界面
        this.openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded, e.g. 7 March gives "0307", which fills the {0} slot of
        // the localized file name.
        String date = String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
        final String fileName = MessageFormat.format(
            ResManager.loadKDString("引出列表_前端业务数据（横表）_{0}", "BizDataRecordListExportPlugin_2",
                    MODULE_NAME, new Object[0]), date);
        // 保存 ThreadLocal 环境
        RequestContext ctx = RequestContext.get();
        BizDataRecordExportProgressInfo progressInfo = new BizDataRecordExportProgressInfo();
        // The coordinating task runs once on its own thread, so the request returns while the
        // workbook is being filled.
        ThreadPools.executeOnce("BIZDATARECORD_EXPORT_EXCEL_POOL_ASYNC", () -> {
            // 设置 ThreadLocal 环境
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            // Try-with-resources closes the workbook when the task ends, whether the file was
            // written or not.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(ROW_ACCESS_WINDOWS_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                // 不自动刷新行，所有行保留在内存中
                sheet.setRandomAccessWindowSize(-1);
                // 设置工作簿名称name
                wb.setSheetName(0, fileName);
                BizDataRecordListExportService bizDataRecordListExportService = new BizDataRecordListExportService();
                // 建立表头
                bizDataRecordListExportService.write2ExportHead(sheet, headerMap);
                // One lock shared by all page tasks of this export: data is fetched in parallel,
                // but only one task writes to the sheet at a time.
                Lock lock = new ReentrantLock();
                // 执行任务写excel
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    // 后台执行真正的导出动作 for循环不能直接使用index
                    final int currentPage = pageIndex;
                    // Each page is a separate task on the shared five-thread pool, so pages may
                    // finish in any order.
                    HSAS_BIZDATARECORD_EXPORT_EXCEL_POOL.submit(() -> {
                        try {
                            // 设置 ThreadLocal 环境
                            RequestContext.copyAndSet(ctx);
                            // 获取导出数据
                            List<Map<String, Object>> data = bizDataRecordListExportService.getExportData(filters,
                                bizItemGroupId, currentPage, PAGE_SIZE);
                            lock.lock();
                            try {
                                // 写入excel中 先执行上锁
                                bizDataRecordListExportService.write2ExportContent(sheet,
                                    currentPage * PAGE_SIZE + 1,
                                    data, headerMap, bizItemDetailMap);
                            } finally {
                                lock.unlock();
                            }
                        } catch (Exception e) {
                            log.error("BizDataRecordListExportPlugin.doExportAll.error. ", e);
                        } finally {
                            // The countDown in this finally block is what lets the latch reach
                            // zero. It runs even when the fetch or the write throws, so a failed
                            // page still counts as done, and the file is written without that
                            // page's rows.
                            // 每写完一页 countDownLatch就减一
                            countDownLatch.countDown();

                            SWCPageCache pageCache = new SWCPageCache(getView());
                            // Finished share of pages as a percentage, e.g. 3 pages with one latch
                            // count left gives 66.67.
                            double percent = (totalPages - countDownLatch.getCount()) * 100d / totalPages;
                            // 保留小数点后两位
                            double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN)
                                .doubleValue();
                            // 进度已完成数量
                            long complete = 0;
                            // Under 100 rows there is only one page, so the whole total is
                            // reported as complete once it finishes.
                            if (totalElements < 100) {
                                complete = totalElements;
                            } else {
                                // E.g. 250 rows over 3 pages with all three done gives 300, which
                                // is capped to 250.
                                complete = (totalPages - countDownLatch.getCount()) * PAGE_SIZE;
                                if (complete > totalElements) {
                                    complete = totalElements;
                                }
                            }
                            // Keys carry the task id suffix, so the progress form reads the values
                            // for this export only.
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            pageCache.saveChanges();
                            // The same figures also go to the task info cache, so progress is kept
                            // outside this page cache as well.
                            TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int)complete,
                                downLoadTaskId);
                        }
                    });
                }

                // await returns true only if every page task counted down within 30 minutes;
                // otherwise the file is not written and the workbook is closed without output.
                if (countDownLatch.await(MAX_EXPORT_AWAIT_MINUTES, TimeUnit.MINUTES)) {
                    flushAll(headerMap, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId,
                            progressInfo, totalElements);
                }
            } catch (Exception e) {
                log.error(e);
            }
        });
    }

    /**
     * Opens the modal progress form with the page id, row count and task id it needs to poll, and
     * seeds the progress and complete entries in the page cache.
     */
    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch,
        String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        // 创建动态表单
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 在进度条界面上获取数据的pageId
        para.setCustomParam("pageId", pageId);
        // 总数
        para.setCustomParam("totalCount", totalCount);
        // 默认为0
        para.setCustomParam("status", 0);
        // 获取标识导出任务的ID
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCaption(ResManager.loadKDString("前端业务数据（横表）引出进度", "BizDataRecordListExportPlugin_1",
                MODULE_NAME, new Object[0]));
        para.setCustomParam("exportMsg", ResManager.loadKDString("共选中%s条记录", "BizDataRecordListExportPlugin_3",
                MODULE_NAME, new Object[0]));
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // startExport only calls this after a nonzero count, so at least one page exists there;
        // this branch handles zero pages by showing 100 percent.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // The latch is still at its full count when the form opens, so both stored values
            // start at 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100L);
        }
        pageCache.saveChanges();
        // closedCallBack only acts on the reject and abandon action ids, so closing the progress
        // form triggers nothing there.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Widens the columns, writes the workbook to a file, and publishes the file URL and final
     * progress; it runs only after the latch has reached zero.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, final String fileName, int totalPages,
        StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId,
        BizDataRecordExportProgressInfo progressInfo, int totalElements) throws IOException {
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            Map<String, String> columnMap = headList.get(i);
            String key = columnMap.get("key");
            // The fseq column keeps its width; every other column becomes four times its current
            // width, e.g. 2048 becomes 8192.
            if (SWCStringUtils.equals(key, "fseq")) {
                sheet.setColumnWidth(i, columnWidth);
            } else {
                sheet.setColumnWidth(i, columnWidth * 4);
            }
        }
        // safeWriteFile writes the workbook and returns the URL the progress form uses for the
        // download.
        String url = SWCExportDataHelper.safeWriteFile(sheet.getWorkbook(),
                fileName);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Called only after a successful await, so the latch count is 0 here and the percent comes
        // out as 100.
        Double percent = totalPages <= 0 ? 100.0d : (totalPages - countDownLatch.getCount()) * 100d / totalPages;
        // The URL is stored only when every page has counted down, so the download link appears
        // only for a completed export.
        if (percent.intValue() >= 100) {
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
        }
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        // Final task info reports the full row count as complete, with the rounded progress value.
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);
        stopWatch.stop();
        this.log.info(String.format("ending export data: %s,countdown: %d", stopWatch.toString(),
                countDownLatch.getCount()));
    }

    /**
     * Serializes each non-null merged filter and stores the list in the page cache for
     * getQueryFilters; a null or empty filter list leaves any earlier cached list in place.
     */
    private void cacheColumnFilter(SetFilterEvent event){
        List<QFilter> filterList = event.getMergeQFilters();
        if (filterList == null || filterList.size() <= 0) {
            return;
        }
        List<String> columnFilterList = new ArrayList<>(filterList.size());
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        for (QFilter qFilter : filterList) {
            if (qFilter == null) {
                continue;
            }
            String comulnFilterStr = qFilter.toSerializedString();
            columnFilterList.add(comulnFilterStr);
        }
        pageCache.put("columnFilterList", columnFilterList);
    }
}
