/*
 * Drives the list page for on-hold payroll bills: it marks key columns fixed, limits rows and
 * filter pickers to organisations the user may see, and checks a permission item before each
 * toolbar button and logs refusals. Release and stop-pay run in two passes: beforeDoOperation
 * cancels the first attempt and shows a confirm box, and confirmCallBack runs the operation again
 * with a marker option so the second pass goes through. Amount cells are formatted from two maps
 * that beforePackageData fills once per page and packageData reads per cell, so the batch fill has
 * to happen before the cell formatting. Uploads cache file info in beforeUpload and store the
 * files in afterUpload, while downloads collect URLs once the download operation has finished.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

/**
 * 停发缓发列表界面
 *
 */
public class OnHoldBillList extends SWCDataBaseList implements UploadListener {
    /**
     * Field keys of the hyperlink columns; billListHyperLinkClick matches the clicked field name
     * against these to choose which form to open for the row.
     */
    private static final String SALARYFILE_NUMBER = "salaryfile_number";
    private static final String CALTASK_NUMBER = "caltask_number";
    private static final String PERSON_EMPNUMBER = "person_person_number";
    public static final String BTN_DONOTHING_UPLOAD_FID = "0ZCQQZQINKF8";
    /**
     * Resource project name passed to every ResManager.loadKDString call, together with a resource
     * key.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Prefix for resource keys built in this class, so that SIMPLE_NAME + "_3" becomes the key
     * OnHoldBillList_3.
     */
    private static final String SIMPLE_NAME = OnHoldBillList.class.getSimpleName();
    /**
     * Operation keys of the toolbar buttons, compared in beforeItemClick, beforeDoOperation and
     * afterDoOperation. confirmCallBack also expects the release and stop-pay confirm boxes to
     * return these keys as their callback ids.
     */
    private static final String BTN_DONOTHING_SUBMIT = "donothing_submit";
    private static final String BTN_DONOTHING_SKIPTOMSGCFG = "donothing_skiptomsgcfg";
    private static final String BTN_DONOTHING_RELEASE = "donothing_release";
    private static final String BTN_DONOTHING_RESENDMSG = "donothing_resendmsg";
    private static final String BTN_DONOTHING_STOPPAY = "donothing_stoppay";
    private static final String BTN_DONOTHING_DOWNLOAD = "donothing_download";
    private static final String BTN_DONOTHING_UNDO = "donothing_undo";
    private static final String KEY_TOOLBAR = "toolbar";
    /**
     * Names of option variables that mark the confirmed second pass of release and stop-pay. Only
     * whether the variable is present is tested, never its value.
     */
    private static final String RELEASE_AFTERCONFIRM = "notfirstrelease";
    private static final String STOPPAY_AFTERCONFIRM = "notfirststoppay";
    /**
     * The two amount columns that packageData reformats using the cached currency sign and
     * payout-item precision.
     */
    private static final String KEY_CALAMOUNT = "calamount";
    private static final String KEY_RELEASECALAMOUNT = "releasecalamount";
    
    /**
     * Keyed by bill id as a string, as read back by rowData.getString("id"); each value holds the
     * currency sign and payout item id, both as strings. beforePackageData adds entries for each
     * page and setGridScaleField reads them; nothing in this class removes them.
     */
    private Map<String, Map<String, Object>> onHoldInfoMap = new HashMap<>(16);
    /**
     * Maps a payout item key from the precision helper to the number of decimal places used for
     * amounts. beforePackageData writes 2 when the helper gives no record for a key.
     */
    private Map<String, Integer> dataPrecisionMap = new HashMap<>(16);
    

    /**
     * 按钮-权限项 的映射;KEY=按钮标识，VALUE=功能点标识
     */
    private static final HashMap<String, String> BTNTOFIDMAP = new HashMap<String, String>(9);

    /**
     * Used for the timing messages that bracket the slow steps of page loading and filtering.
     */
    private Log log = LogFactory.getLog(OnHoldBillList.class);

    static {
        // 新增按钮
        BTNTOFIDMAP.put("new", "47156aff000000ac");
        // 提交并生效按钮
        BTNTOFIDMAP.put("donothing_submit", "0A3CBG6XWQC5");
        // 解薪按钮
        BTNTOFIDMAP.put("donothing_release", "0ZCQINOEA/CJ");
        // 上传附件按钮
        BTNTOFIDMAP.put("donothing_upload", "1BBRZ331JVCW");
        // 下载附件按钮
        BTNTOFIDMAP.put("donothing_download", "1Z3XAIKM8D4X");
        // 删除按钮
        BTNTOFIDMAP.put("delete", "4715e1f1000000ac");
        // 导出按钮
        BTNTOFIDMAP.put("exportlistbyselectfields", "0YH1MN9OTQ4J");
        // 终止发放按钮
        BTNTOFIDMAP.put("donothing_stoppay", "0ZCQNHVFZW0E");
        // 撤销按钮
        BTNTOFIDMAP.put("donothing_undo", "80513207000000ac");
        // 消息配置按钮
        BTNTOFIDMAP.put("donothing_skiptomsgcfg", "13ZV0EY+DM43");
        // 重发消息按钮
        BTNTOFIDMAP.put("donothing_resendmsg", "13ZV+U8YYC=L");
    }
    
    /**
     * 单据对应的固定的字段名称KEY
     */
    private static final HashSet<String> FIXEDFIELDSET = new HashSet<>(16);
    static {
        // List field keys compared with IListColumn.getListFieldKey in beforeCreateListColumns;
        // columns whose key is in this set are marked fixed.
        FIXEDFIELDSET.add("fseq");
        FIXEDFIELDSET.add("person.person.name");
        FIXEDFIELDSET.add("person.person.number");
        FIXEDFIELDSET.add("status");
        FIXEDFIELDSET.add("salaryfile.number");
    }

    @Override
    public void initialize() {
        // 设置应用标识
        this.getView().getFormShowParameter().setAppId("hsas");
    }
    
    /**
     * Runs once per page before the per-cell packageData calls. It gathers the page's bill ids and
     * positive payout item ids, runs one query for currency sign and payout item, and makes one
     * helper call for precisions, so cell formatting needs no query per row. If a row's type has
     * no payoutitem property, the method returns at once and neither map gets entries for this
     * page. setGridScaleField then finds no cached entry and leaves those cells as the framework
     * formatted them.
     */
    public void beforePackageData(BeforePackageDataEvent event) {
        // s1 and dd1 are reused for each step so every log line shows the milliseconds that one
        // step took.
        long s1 = System.currentTimeMillis();
        // 一次初始化本页所有数据，避免逐行重复查询
        DynamicObjectCollection pageDatas = event.getPageData();
        long dd1 = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query event.getPageData:" + (dd1 - s1));
        List<Long> pkIdList = new ArrayList<>(pageDatas.size());
        Set<Long> salaryItemIdSet = new HashSet<>(pageDatas.size());
        for (DynamicObject pageData : pageDatas) {
        	// The RefObject only receives the property if found; the test needs just the boolean,
        	// which is false when the page's row type carries no payoutitem field.
        	if(!pageData.getDynamicObjectType().getProperties().tryGetValue("payoutitem", new RefObject<>())){
        		return;
        	}
            pkIdList.add(pageData.getLong("id"));
            // 发放项目
            Long payOutItemId = pageData.getLong("payoutitem.id");
            // Zero or negative ids are skipped, so rows with no payout item add no key to the
            // precision lookup. The test compares the full 64-bit id.
            if (payOutItemId.longValue() > 0) {
                salaryItemIdSet.add(payOutItemId);
            }
        }
        s1 = System.currentTimeMillis();
        // 停发缓发信息
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // One query fetches only the id, currency sign and payout item id of every bill on the
        // page, filtered by the collected ids.
        DynamicObject[] onHoldArr = onHoldHelper.query("id,calcurrency.sign,payoutitem.id", new QFilter("id", "in", pkIdList).toArray());
        dd1 = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query onholdbill:" + (dd1 - s1));
        for (DynamicObject onHold : onHoldArr) {
            Map<String, Object> onHoldMap = new HashMap<>(16);
            onHoldMap.put("calcurrency.sign", onHold.getString("calcurrency.sign"));
            // Stored as a string so setGridScaleField can look it up directly in dataPrecisionMap,
            // whose keys are the String keys the precision helper returns.
            onHoldMap.put("payoutitem.id", onHold.getString("payoutitem.id"));
            
            // Keyed by id string to match rowData.getString("id") in setGridScaleField; a repeated
            // id simply replaces the earlier entry.
            onHoldInfoMap.put(onHold.getString("id"), onHoldMap);
        }
        
        s1 = System.currentTimeMillis();
        // 批量薪资项目精度
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
        dd1 = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query getSalaryItemDataPrecisionInfoMap:" + (dd1 - s1));
        // Turns the helper's records into plain scales. A key with a record whose scale is 4 maps
        // to 4, and a key with a null record maps to the default 2.
        for (Map.Entry<String, DynamicObject> entry  : salaryItemDataPrecisionInfoMap.entrySet()) {
            DynamicObject value = entry.getValue();
            int dataPrecision = 2; // 保留2位
            if (value != null) {
                // 发放项目数据精度
                dataPrecision = value.getInt("scale");
            }
            dataPrecisionMap.put(entry.getKey(), dataPrecision);
        }
    }
    
    /**
     * Called for each cell being packaged. The base class formats the cell first, then only
     * calamount and releasecalamount cells are reformatted, which overrides the base display
     * value. Every other column keeps the base formatting.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        long s1 = System.currentTimeMillis();
        super.packageData(event);
        long dd1 = System.currentTimeMillis();
        log.info("================onholdBillList packageData query packageData:" + (dd1 - s1));
        s1 = System.currentTimeMillis();
        
    	// The event source is the column description, and its field key tells which column this
    	// cell belongs to.
    	String fieldKey = ((ColumnDesc)event.getSource()).getFieldKey();
    	if(KEY_CALAMOUNT.equals(fieldKey) || KEY_RELEASECALAMOUNT.equals(fieldKey)) {
    		setGridScaleField(event, fieldKey);
        }
        dd1 = System.currentTimeMillis();
        log.info("================onholdBillList packageData setGridScaleField:" + (dd1 - s1));
    }
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // In lookup mode the list serves as a selection picker, so the columns are left as the
        // framework builds them and none are marked fixed.
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {    
            return;
        }
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn iListColumn : columns) {
            // 字段标志
            String listFieldKey = iListColumn.getListFieldKey();
            if (FIXEDFIELDSET.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    /**
     * <pre>
     * 描    述: 列表的组织权限过滤
     * </pre>
     *
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Restricts the main list query to organisations the user holds the list permission for,
        // filtering on the bill's org.id; a user with all-organisation permission gets no extra
        // filter.
        long s1 = System.currentTimeMillis();
        // 权限过滤
        addOrgPermFilter(e.getQFilters(), "org.id");
        long dd1 = System.currentTimeMillis();
        log.info("================onholdBillList setFilter addOrgPermFilter:" + (dd1 - s1));
    }

    /**
     * <pre>
     * 描    述: 超链接点击事件(重写)
     * </pre>
     *
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消超链接自带的事件
        args.setCancel(true);
        // The hyperlink event's source is the list, and its focus row gives the primary key of the
        // clicked bill.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) billList.getFocusRowPkId();
        // The bill is reloaded rather than read from the grid, so a row deleted since the page
        // loaded is detected here.
        DynamicObject onHold = OnHoldBillHelper.queryOnHoldByPkId(pkId);

        // Missing bill: shows an error toast and refreshes the list so the stale row disappears.
        // No form is opened.
        if (onHold == null) {
            getView().showErrorNotification(
                ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u88ab\u5176\u4ed6\u4eba\u5220\u9664\u4e86\u3002", SIMPLE_NAME + "_3", SWC_HSAS_FORMPLUGIN, new Object[0]));
            // 刷新列表
            getView().invokeOperation("refresh");
            return;
        }

        String fieldName = args.getFieldName();

        // Each hyperlink field opens its own target. Any other field does nothing, because the
        // built-in hyperlink action was already cancelled above.
        switch (fieldName) {
            // 停发缓发
            case PERSON_EMPNUMBER:
                openOnHoldDetail(onHold);
                break;

            case CALTASK_NUMBER:
                //薪酬核算任务
                CalPayrollTaskHelper.openCalPersonListView(this, onHold.getLong("caltask.id"));
                break;

            case SALARYFILE_NUMBER:
                //薪资档案
            	Long salaryFileId = onHold.getLong("salaryfile.id");
            	SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, getView());
                break;

            default:
                break;
        }
    }

    /**
     * Before the list binds data, the calstatus combo items of the calperson entity metadata are
     * replaced with the items from CalPersonStatusDefault. If the defaults are null or empty, the
     * method returns and the existing items stay.
     */
    @Override
    public void beforeBindData(EventObject e) {
        long s1 = System.currentTimeMillis();
        super.beforeBindData(e);
        long dd1 = System.currentTimeMillis();
        log.info("================onholdBillList beforeBindData beforeBindData:" + (dd1 - s1));
        List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        if (calStatusDefault == null || calStatusDefault.isEmpty()) {
            return;
        }
        // Metadata is read from EntityMetadataCache, so the combo items being replaced belong to
        // the entity type object that the cache returns.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_calperson");
        // The property is cast to BillStatusProp and used through its ComboProp type; clearing
        // before adding leaves exactly the default items, so repeated binds do not pile up
        // duplicates.
        ComboProp comboProp = (BillStatusProp)mainType.getProperty("calstatus");
        // 先清空原有的默认枚举项
        comboProp.getComboItems().clear();;
        //再添加新的枚举值
        comboProp.getComboItems().addAll(calStatusDefault);
       
    }

    /**
     * <pre>
     * 描    述: 打开停发缓发明细
     * <pre>
     *
     */
    private void openOnHoldDetail(DynamicObject onHold) {
        // Opens the detail form in a new main tab. It passes the person id and bill id as custom
        // parameters, which the detail form reads under the keys personid and onHoldId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_onholddetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("personid", onHold.getLong("person.id"));
        showParameter.setCustomParam("onHoldId", onHold.getLong("id"));
        // 打开的新页签的名称
        StringBuilder builder = new StringBuilder();
        builder.append(ResManager.loadKDString("\u505c\u7f13\u53d1", SIMPLE_NAME + "_5",
                SWC_HSAS_FORMPLUGIN, new Object[0])).append(" - ").append(onHold.getString("person.person.name"));
        showParameter.setCaption(builder.toString());
        getView().showForm(showParameter);
    }
    
    /**
     * Pre-operation hook. Delete gets the page id in its option. Release and stop-pay are
     * cancelled on the first pass to ask for confirmation. Download is cancelled when more than
     * one row is selected. Other operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            // 删除
            case "delete":
                // 传入页面ID
                formOperate.getOption().setVariableValue("pageId", getView().getPageId());
                break;
            
            // 解薪
            case BTN_DONOTHING_RELEASE:
                // Only the out-parameter role of the RefObject matters; its value is never read.
                RefObject<String> ReleaseAfterConfirm = new RefObject<>();
            
                // First click: the variable is absent, so the confirm box is shown for the
                // selected ids and the operation is cancelled. After Yes, confirmCallBack reruns
                // the operation with the variable set, this test fails, and the release goes
                // ahead.
                if (!formOperate.getOption().tryGetVariableValue(RELEASE_AFTERCONFIRM, ReleaseAfterConfirm)) {
                    // 获取选择的停缓发Ids
                    List<Long> selectedRowsId = getSelectedRowsId();
                    // 弹出【确认框】
                    OnHoldBillHelper.confirmRelPerson(getView(), selectedRowsId);
                    args.setCancel(true);
                }
                
                break;
            
            // 终止发放
            case BTN_DONOTHING_STOPPAY:
                RefObject<String> StopPayAfterConfirm = new RefObject<>();
            
                // Same two-pass flow as release, keyed on the stop-pay marker variable and the
                // stop-pay confirm box.
                if (!formOperate.getOption().tryGetVariableValue(STOPPAY_AFTERCONFIRM, StopPayAfterConfirm)) {
                    // 获取选择的停缓发Ids
                    List<Long> selectedRowsId = getSelectedRowsId();
                    // 弹出【确认框】
                    OnHoldBillHelper.confirmStopPerson(getView(), selectedRowsId);
                    args.setCancel(true);
                }
                
                break;
                
            // 下载附件
            case BTN_DONOTHING_DOWNLOAD:
                List<Long> selectedRowsId = getSelectedRowsId();
                // Blocks downloads for more than one row. An empty selection is not stopped here,
                // and downloadFile receives an empty id list.
                if (selectedRowsId.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u4e0b\u8f7d\u3002", SIMPLE_NAME + "_22", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                }
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Handles the confirm boxes opened on the first pass of release and stop-pay; other callback
     * ids fall to default and nothing happens.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        switch (e.getCallBackId()) {
            // 确认框回调，确认后重新执行操作
            case BTN_DONOTHING_RELEASE:
                // Only a Yes answer reruns the operation. Any other answer leaves it cancelled,
                // because the first pass already set cancel.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // A fresh option carrying the marker variable is what lets beforeDoOperation
                    // tell this confirmed rerun from a direct button click.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(RELEASE_AFTERCONFIRM, "true");
                    getView().invokeOperation(BTN_DONOTHING_RELEASE, operateOption);
                }
                
                break;
                
            case BTN_DONOTHING_STOPPAY:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(STOPPAY_AFTERCONFIRM, "true");
                    getView().invokeOperation(BTN_DONOTHING_STOPPAY, operateOption);
                }
                
                break;
                
            default:
                break;
        }
    }

    /**
     * 获取选中的主键ID
     *
     * @return 选中的主键IDList
     */
    private List<Long> getSelectedRowsId() {
        // 获取选择的停缓发Ids
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Capacity matches the selection size; ids keep the order of the selected-row collection.
        List<Long> pKIds = new ArrayList<>(selectedRows.size());

        for (ListSelectedRow row : selectedRows) {
            // Primary keys are turned into text and parsed, so both Long and numeric-string keys
            // become Long; a non-numeric key would throw NumberFormatException.
            Long primaryKeyValue = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
            pKIds.add(primaryKeyValue);
        }

        return pKIds;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Item clicks are listened to on the control keyed toolbar, while uploads are hooked on
        // the control keyed toolbarap; these are two different control keys.
        addItemClickListeners(KEY_TOOLBAR);
        // Registering this class as upload listener is what routes the toolbar upload to
        // beforeUpload and afterUpload below.
        Toolbar toolbar = (Toolbar)this.getView().getControl("toolbarap");
        // 上传附件
        toolbar.addUploadListener(this);
    }


    /**
     * F7模糊搜索字段过滤
     * 
     * <pre>
     * 描    述：过滤器字段F7的搜索的时候,对表格字段也要设置过滤
     *
     * </pre>
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Fuzzy search on filter columns: the company column is limited by an org-type number. The
        // org column gets the permission filter on id, because that picker queries the
        // organisation entity itself rather than the bill.
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            // 公司
            case "company.name":
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            case "org.name":
                // 组织权限过滤
                addOrgPermFilter(filters, "id");
            default:
                break;
        }
    }

    /**
     * 添加权限控制
     *
     * @param filters 过滤条件
     * @param propKey 权限Key
     */
    private void addOrgPermFilter(List<QFilter> filters, String propKey) {
        // Asks the permission service which organisations the user may see for this bill form and
        // permission item. A null result adds no filter; an all-organisation result adds none
        // either.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
            "hsas_onholdbill", "47150e89000000ac");

        if (permOrgs != null) {
            // 有所有组织权限则不需要做过滤
            if (permOrgs.hasAllOrgPerm()) {
                return;
            }
            // Otherwise the query is limited to the granted organisation ids through an in filter
            // on the given property, org.id for the list and id for org pickers.
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter(propKey, "in", hasPermOrgs);
            filters.add(permFilter);
        }
    }

    /**
     * <pre>
     * 描    述: 普通F7的过滤
     * </pre>
     *
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Restricts the filter panel pickers. Company and department pickers are limited by fixed
        // org-type numbers, the employee group picker by the groups returned for the hsas app, and
        // the org pickers by the user's permitted organisations.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            // 公司
            case "company.id":
            case "company.name":
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            case "salaryfile.empgroup.id":
            case "salaryfile.empgroup.name":
                // 数据加载范围参数Id集合
                QFilter empGroupFilter = new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            // 组织权限过滤
            case "org.id":
            case "org.name":
                addOrgPermFilter(filters, "id");
                break;
            // 部门
            case "department.name":
            case "department.id":
                QFilter departmentFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1040_S");
                filters.add(departmentFilter);
                break;
            default:
                break;
        }
    }
    
    /**
     * Post-operation dispatch. Submit, release, stop-pay and undo share one result handler keyed
     * by the operation. Message config opens its list, resend shows its own summary, and download
     * starts the file transfer.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();

        switch (opKey) {
            // 提交并生效
            case BTN_DONOTHING_SUBMIT:
            // 解薪
            case BTN_DONOTHING_RELEASE:
            // 终止发放
            case BTN_DONOTHING_STOPPAY:
            // 撤销
            case BTN_DONOTHING_UNDO:
                showOpResult(args, opKey);
                break;
            // 消息配置
            case BTN_DONOTHING_SKIPTOMSGCFG:
                // 跳转到消息配置单列表
                openMsgCfgPage();
                break;
            // 重发消息
            case BTN_DONOTHING_RESENDMSG:
                showResendResult(args);
                break;
            // 下载附件
            case BTN_DONOTHING_DOWNLOAD:
                downloadFile();
                break;
            default:
                break;
        }
    }

    /**
     * 下载附件
     */
    private void downloadFile() {
        // Runs only after the download operation, with at most one selected row, as
        // beforeDoOperation cancels larger selections. Only the first id is checked for existence,
        // and a deleted bill produces no file and no message.
        List<Long> selectedRowsId = getSelectedRowsId();
        
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        if(!selectedRowsId.isEmpty() && !helper.isExists(selectedRowsId.get(0))){
            // 数据已经被删除 不下载附件
            return;
        }
        // An empty URL list means the bill has no attachments, which is reported as an error
        // toast.
        List<String> urlList = OnHoldDetailHelper.getFileUrls(selectedRowsId);

        if (urlList.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u9644\u4ef6\u4fe1\u606f\u3002", SIMPLE_NAME + "_30", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        
        for (String url : urlList) {
            // Addresses that already start with http, which includes https, are downloaded as they
            // are. Others are stored paths that are encoded first and then made into a full
            // attachment address.
            if (url.startsWith("http")) {
                this.getView().download(url);
            } else {
                // 编码后拼接完整附件地址下载
                url = OnHoldDetailHelper.getEncodedUrl(url);
                this.getView().download(UrlService.getAttachmentFullUrl(url));
            } 
        }
    }

    /**
     * Runs before the files are sent. It requires exactly one selected row: with none it shows an
     * error, and with more than one it returns silently, leaving afterUpload to report it. The
     * attachment infos are cached by file name in the page cache for the upload step.
     */
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Long> selectedRowsId = getSelectedRowsId();

        if (selectedRowsId.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", SIMPLE_NAME + "_25", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }

        // 仅支持单条数据上传
        if (selectedRowsId.size() > 1) {
        	return;
        }
        // Each attachment info is a map whose name entry holds the file name; two files with the
        // same name keep only the later info.
        List<Map<String, Object>> attachInfoList = evt.getAttachInfos();

        Map<String, Map<String, Object>> attacheInfoMap = new HashMap<>(attachInfoList.size());
        for (Map<String, Object> attachInfo : attachInfoList) {
            String fileName = (String)attachInfo.get("name");
            attacheInfoMap.put(fileName, attachInfo);
        }

        // The page cache keeps the attachment map across requests, so it can be read after the
        // upload completes.
        SWCPageCache pageCache = new SWCPageCache(getView());
        // 缓存本次上传的附件信息
        pageCache.put("attacheInfoMap", attacheInfoMap);
    }
    
    /**
     * Runs after the upload. The permission check comes first, so a user without upload permission
     * sees that message even with nothing selected. Next come the empty and multiple selection
     * checks, and only then are the files stored against the bill. Each outcome is written to the
     * operation log.
     */
    public void afterUpload(UploadEvent evt) {

        List<Long> selectedRowsId = getSelectedRowsId();

        long userId = RequestContext.get().getCurrUserId();
        // 权限校验
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_onholdlistnew", "1BBRZ331JVCW");
        if (!permFlag) {
            String msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u4e0a\u4f20\u9644\u4ef6\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_9",
                    OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
            SWCLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("\u4e0a\u4f20\u9644\u4ef6", "OnHoldBillList_29",
                    OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]), msg);
            this.getView().showErrorNotification(msg);
            return;
        }


        // Uploads need one target bill, so an empty or multiple selection is logged as a failed
        // upload and reported.
        if (selectedRowsId.isEmpty()) {
            SWCLogServiceHelper.addErrorMsg(this.getView(), ResManager.loadKDString("\u4e0a\u4f20\u9644\u4ef6", "OnHoldBillList_29",
                    OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]));
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", SIMPLE_NAME + "_25", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }

        if (selectedRowsId.size() > 1) {
            SWCLogServiceHelper.addErrorMsg(this.getView(), ResManager.loadKDString("\u4e0a\u4f20\u9644\u4ef6", "OnHoldBillList_29",
                    OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]));
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u4e0a\u4f20\u3002", SIMPLE_NAME + "_23", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        
        // The view is cast to IListView so the helper can read the list's selection and store the
        // uploaded files against that bill.
        OnHoldDetailHelper.uploadFiles(evt, (IListView)getView());
        SWCLogServiceHelper.addSuccessMsg(getView(), ResManager.loadKDString("\u4e0a\u4f20\u9644\u4ef6", "OnHoldBillList_29", SWC_HSAS_FORMPLUGIN, new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("\u4e0a\u4f20\u6210\u529f", SIMPLE_NAME + "_24", SWC_HSAS_FORMPLUGIN, new Object[0]));
        
    }

    
    /**
     * 打开消息配置主页面
     */
    private void openMsgCfgPage() {
        // Opens the message configuration bill as a standard bos_list in a new main tab.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hsbs_onholdmsgcfg");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(listShowParameter);
    }

    /**
     * 处理操作结果
     *
     * @param args 操作事件参数对象
     * @param opKey 操作标识
     */
    private void showOpResult(AfterDoOperationEventArgs args, String opKey) {
        // A null result means there is nothing to report. Otherwise the framework's own message is
        // switched off and this method decides what the user sees. Example: 5 bills, 3 succeed, so
        // fail is 2; a summary form opens and the list refreshes because success is above 0.
        OperationResult operationResult = args.getOperationResult();

        if (operationResult == null) {
            return;
        }

        operationResult.setShowMessage(false);

        // getBillCount is the number of bills sent to the operation and the success count is the
        // size of the succeeded key list; the two are equal only when no bill failed.
        int total = operationResult.getBillCount();// 操作的数量
        int success = operationResult.getSuccessPkIds().size();// 成功的数量

        // All succeeded: a toast matching the operation is shown and the list is refreshed so the
        // new statuses appear.
        if (total == success) {
            switch (opKey) {
                case BTN_DONOTHING_SUBMIT:
                    getView().showSuccessNotification(
                        ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f", SIMPLE_NAME + "_0", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;

                case BTN_DONOTHING_RELEASE:
                    getView().showSuccessNotification(
                        ResManager.loadKDString("\u89e3\u85aa\u6210\u529f", SIMPLE_NAME + "_15", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;

                case BTN_DONOTHING_STOPPAY:
                    getView().showSuccessNotification(
                        ResManager.loadKDString("\u7ec8\u6b62\u53d1\u653e\u6210\u529f", SIMPLE_NAME + "_19", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;

                case BTN_DONOTHING_UNDO:
                    getView().showSuccessNotification(
                        ResManager.loadKDString("\u64a4\u9500\u6210\u529f", SIMPLE_NAME + "_20", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                default:
                    break;

            }
            getView().invokeOperation("refresh");
        } else {
            // Every error and validation message is collected in order for either the single toast
            // or the summary form.
            List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
            List<String> errorMsgList = new ArrayList<>(operateInfoList.size());

            for (IOperateInfo iOperateInfo : operateInfoList) {
                errorMsgList.add(iOperateInfo.getMessage());
            }

            // 如果只有一条数据且失败了，展示提示即可
            if (total == 1 && errorMsgList.size() == 1) {
                // One bill with exactly one message gets a toast. One bill with two or more
                // messages goes to the summary form below.
                getView().showErrorNotification(errorMsgList.get(0));
            } else {
                // 如果有多条数据失败了，需要弹出失败汇总提示
                int fail = total - success;
                // fail is derived as total minus success. For 4 bills with 1 success it is 3,
                // shown next to the collected messages.
                showOpMessage(total, success, fail, errorMsgList, opKey);

                // The list is refreshed only when at least one bill changed; if all failed, the
                // rows are left as they were.
                if (success > 0) {
                    getView().invokeOperation("refresh");
                }
            }
        }
    }
    
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The base pre-click handling runs before the permission checks below.
        super.beforeItemClick(evt);
        // Every key handled below has a permission item in BTNTOFIDMAP; keys not listed are not
        // checked here.
        String opKey = evt.getOperationKey();
        
        switch (opKey) {
            case "new":
                String msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u65b0\u589e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_6", 
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                String opName = ResManager.loadKDString("\u65b0\u589e", "OnHoldBillList_31",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                // Each case builds a localized refusal message and operation name, then delegates
                // to checkPerm, which cancels the click when permission is missing.
                checkPerm(evt, opKey, opName, msg);
                break;
                
            case BTN_DONOTHING_SUBMIT:
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u63d0\u4ea4\u5e76\u751f\u6548\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_7",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u63d0\u4ea4\u5e76\u751f\u6548", "OnHoldBillList_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
                
            case BTN_DONOTHING_RELEASE:
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u89e3\u85aa\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_8", SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u89e3\u85aa", "OnHoldBillList_16", SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
            
            case "donothing_upload":
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u4e0a\u4f20\u9644\u4ef6\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_9",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u4e0a\u4f20\u9644\u4ef6", "OnHoldBillList_29",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;

            case BTN_DONOTHING_DOWNLOAD:
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u4e0b\u8f7d\u9644\u4ef6\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_10",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u4e0b\u8f7d\u9644\u4ef6", "OnHoldBillList_32", SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
                
            case "delete":
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u5220\u9664\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_11",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u5220\u9664", "OnHoldBillList_33", SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
                
            case "exportlistbyselectfields":
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u5f15\u51fa\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_12",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u5f15\u51fa", "OnHoldBillList_34",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
                
            case BTN_DONOTHING_STOPPAY:
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u7ec8\u6b62\u53d1\u653e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_17",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u7ec8\u6b62\u53d1\u653e", "OnHoldBillList_35", SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
                
            case BTN_DONOTHING_UNDO:
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u64a4\u9500\u201d\u6743\u9650,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_18",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u64a4\u9500", "OnHoldBillList_36",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;

            case BTN_DONOTHING_SKIPTOMSGCFG:
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u6d88\u606f\u914d\u7f6e\u201d\u6743\u9650,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_27",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u6d88\u606f\u914d\u7f6e", "OnHoldBillList_37",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
                
            case BTN_DONOTHING_RESENDMSG:
                msg = ResManager.loadKDString("\u65e0\u201c\u505c\u7f13\u53d1\u7ba1\u7406\u5217\u8868\u201d\u7684\u201c\u91cd\u53d1\u6d88\u606f\u201d\u6743\u9650,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OnHoldBillList_28",
                        OnHoldBillList.SWC_HSAS_FORMPLUGIN, new Object[0]);
                opName = ResManager.loadKDString("\u91cd\u53d1\u6d88\u606f", "OnHoldBillList_38",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                checkPerm(evt, opKey, opName, msg);
                break;
            default:
                break;
        }
    }

    /**
     * 权限校验并写入日志
     *
     * @param evt 事件
     * @param opKey 点击的按钮key
     * @param opName 操作名称
     * @param msg 无权限时给的提示
     */
    private void checkPerm(BeforeItemClickEvent evt, String opKey, String opName, String msg) {
        // The permission item id is looked up from the button key, so adding a new checked button
        // also needs an entry in BTNTOFIDMAP.
        String permItemId = BTNTOFIDMAP.get(opKey);
        long userId = RequestContext.get().getCurrUserId();

        // 权限校验
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_onholdlistnew", permItemId);
        // Refusal shows the message, cancels the click so no operation starts, and writes the
        // refusal to the operation log under the operation name.
        if (!permFlag) {
            getView().showErrorNotification(msg);
            evt.setCancel(true);
            SWCLogServiceHelper.addLog(getView(), opName, msg);
        }
    }

    /**
     * 重发消息
     *
     * @param args 操作事件参数对象
     */
    private void showResendResult(AfterDoOperationEventArgs args) {
        // Unlike showOpResult, the framework message is switched off only on partial failure. On
        // full success a toast is shown and the list refreshed; a single bill that failed returns
        // before the switch, so the framework's default message is left to show.
        OperationResult operationResult = args.getOperationResult();

        if (operationResult == null) {
            return;
        }

        // total and success are computed the same way as in showOpResult, from the bill count and
        // the succeeded key list.
        int total = operationResult.getBillCount();// 操作的数量
        int success = operationResult.getSuccessPkIds().size();// 成功的数量

        // 全部成功
        if (total == success) {
            getView().showSuccessNotification(
                ResManager.loadKDString("\u91cd\u53d1\u6d88\u606f\u6210\u529f", SIMPLE_NAME + "_13", SWC_HSAS_FORMPLUGIN, new Object[0]));
            getView().invokeOperation("refresh");
        } else {
            // 只有一条数据且失败了，使用框架默认提示
            if (total == 1 && success == 0) {
                // Return here keeps setShowMessage untouched, which is what lets the framework's
                // default failure message stand for the single-bill case.
                return;
            }

            // 不使用框架默认弹出的toast
            operationResult.setShowMessage(false);

            List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
            List<String> errorMsgList = new ArrayList<>(operateInfoList.size());

            for (IOperateInfo iOperateInfo : operateInfoList) {
                errorMsgList.add(iOperateInfo.getMessage());
            }

            // For example, 6 bills with 4 resent gives fail 2, so the result form shows both
            // counts along with the errors.
            int fail = total - success;

            // 弹出错误详情页面
            showResendMessage(total, success, fail, errorMsgList);

            // The refresh runs only if some message was resent; if all failed, the list is left as
            // is.
            if (success > 0) {
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 展示操作提示
     *
     * @param total 总数量
     * @param success 成功数量
     * @param fail 失败数量
     * @param errorMsgList 提示信息表
     * @param opKey 操作标识
     */
    private void showOpMessage(int total, int success, int fail, List<String> errorMsgList, String opKey) {
        // The summary line is built by MessageFormat, filling {0}, {1} and {2} with total, success
        // and fail. For 5, 3 and 2 the three placeholders read 5, 3 and 2.
        String message = MessageFormat.format(
            ResManager.loadKDString("\u5171\u9009\u62e9{0}\u6761\u8bb0\u5f55\uff0c{1}\u6761\u6210\u529f\uff0c{2}\u6761\u5931\u8d25\u3002", SIMPLE_NAME + "_1", SWC_HSAS_FORMPLUGIN,
                new Object[0]),
            total, success, fail);
        FormShowParameter parameters = null;

        // The result form title depends on the operation; callers in this class pass only the four
        // operation keys handled here.
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("\u63d0\u4ea4\u5e76\u751f\u6548", SIMPLE_NAME + "_4", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    message, errorMsgList);
                break;

            case BTN_DONOTHING_RELEASE:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("\u89e3\u85aa", SIMPLE_NAME + "_16", SWC_HSAS_FORMPLUGIN, new Object[0]), message,
                    errorMsgList);
                break;

            case BTN_DONOTHING_STOPPAY:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("\u7ec8\u6b62\u53d1\u653e", SIMPLE_NAME + "_21", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    message, errorMsgList);
                break;

            case BTN_DONOTHING_UNDO:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("\u64a4\u9500", SIMPLE_NAME + "_26", SWC_HSAS_FORMPLUGIN, new Object[0]), message,
                    errorMsgList);
                break;
            default:
                break;
        }

        // Opens the result form built above with the title, summary line and error list.
        getView().showForm(parameters);
    }

    /**
     * 展示重发消息结果页面
     */
    private void showResendMessage(int total, int success, int fail, List<String> errorMsgList) {

        // Here the counts go to loadKDString as format arguments, while showOpMessage formats with
        // MessageFormat after loading the same resource key.
        String message = ResManager.loadKDString("\u5171\u9009\u62e9{0}\u6761\u8bb0\u5f55\uff0c{1}\u6761\u6210\u529f\uff0c{2}\u6761\u5931\u8d25\u3002", SIMPLE_NAME + "_1",
            SWC_HSAS_FORMPLUGIN, new Object[] {total, success, fail});
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
            ResManager.loadKDString("\u91cd\u53d1\u6d88\u606f", SIMPLE_NAME + "_14", SWC_HSAS_FORMPLUGIN, new Object[0]), message,
            errorMsgList);

        getView().showForm(parameters);
    }
    
    /**
     * 按缓存的停发缓发信息设置金额显示值，精度默认小数点后2位
     * 
     * @param event
     * @param fieldKey
     */
    private void setGridScaleField(PackageDataEvent event, String fieldKey) {
        // Called per amount cell from packageData. It reads the cached currency sign and
        // payout-item precision for the row's bill, then sets the cell's display text. A null
        // amount, null id or uncached bill returns before any change, so the base formatting
        // stays.
        DynamicObject rowData = event.getRowData();
        // 金额
        BigDecimal amount = rowData.getBigDecimal(fieldKey);
        String onHoldId = rowData.getString("id");
        if(amount == null || onHoldId == null){
            return;
        }
        
        Map<String, Object> onHoldMap =  onHoldInfoMap.get(onHoldId);
        if(onHoldMap == null){
            return;
        }
        // 币别
        String calCurrencySign = (String)onHoldMap.get("calcurrency.sign");
        // 发放项目 数据精度 默认2位
        int dataPrecision = 2;
        // Precision defaults to 2 and is replaced only when the row has a payout item id with an
        // entry in dataPrecisionMap.
        String payOutItemId = (String)onHoldMap.get("payoutitem.id");
        if(payOutItemId != null && dataPrecisionMap.get(payOutItemId) != null){
            dataPrecision = dataPrecisionMap.get(payOutItemId).intValue();
        }
        //创建新的显示值,默认值为空
        String formatValue = "";
        // The display text is reset to empty before the branches below, so a cell that matches no
        // branch shows blank rather than the base-formatted number.
        event.setFormatValue(formatValue);
        // 获取精度
        amount = OnHoldDetailHelper.getScaleFormatValue(amount, dataPrecision);
        
        // 核算金额
        if(KEY_CALAMOUNT.equals(fieldKey) && (amount.intValue() != 0 || calCurrencySign != null)) {
                // calamount is shown when the scaled amount's integer part is nonzero or a sign
                // exists, with the sign prepended when present. If the helper returns 1500.00 and
                // the sign is $, the cell reads $1500.00.
                formatValue = String.join("", calCurrencySign == null ? "" : calCurrencySign, amount.toPlainString());
            event.setFormatValue(formatValue);
        }
        // 解薪金额
        if(rowData.getDynamicObjectType().getProperties().tryGetValue("status", new RefObject<>())){
            // releasecalamount is read only when the row type has a status property. It is shown
            // only with a currency sign and when the status equals the release code; otherwise the
            // cell stays blank.
            int onHoldStatus = rowData.getInt("status");
        	// 货币符号
        	if(calCurrencySign != null && KEY_RELEASECALAMOUNT.equals(fieldKey)
        			&& OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
        		// The released amount is always written with its currency sign, because this
        		// branch is entered only when the sign is not null.
        		formatValue = String.join("", calCurrencySign, amount.toPlainString());
        		event.setFormatValue(formatValue);
        	}
        }
    }
}
