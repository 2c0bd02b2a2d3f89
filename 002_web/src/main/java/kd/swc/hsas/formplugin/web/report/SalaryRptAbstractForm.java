/*
 * Base plugin for salary report forms. It sets up the filter grid, the permission-limited pickers
 * and the display dialogs from a report-type VO looked up by the current form id. initialize
 * registers the custom report list, points the filter grid at the query entity, limits the grid to
 * the "more filter" fields and stores permission parameters on the show parameter. onGetControl
 * then hands back the designed list with its setting row turned off. The two beforeF7Select
 * overloads narrow picker lists by permission, and close callbacks refresh the view only when a
 * dialog reports a change. beforeQuery adds the page and form ids and a subclass hook, and
 * protected helpers serve subclasses.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 薪酬报表动态报表
 */
public abstract class SalaryRptAbstractForm extends AbstractReportFormPlugin
    implements ItemClickListener, BeforeF7SelectListener, BeforeFilterF7SelectListener {

    /**
     * Used only by beforeQuery, which logs the filter items, the common filter and the custom
     * params of each query.
     */
    private static Log LOGGER = LogFactory.getLog(SalaryRptAbstractForm.class);

    /**
     * Registering reportlistap as a custom control makes the framework call onGetControl for that
     * key, where buildCustomerReport supplies the list.
     */
    @Override
    public void initialize() {

        this.getView().addCustomControls(new String[] {"reportlistap"});

        // 自定义动态报表类型VO
        RptTypeVo rptTypeVo = getRptTypeVo();
        // 获取取数实体编码
        String queryEntityCode = rptTypeVo.getQueryEntityNum();
        // The entity number is set before setFilterFields, so the grid has its query entity when
        // it receives the field keys taken from the more-filter nodes.
        FilterGrid filterGrid = getControl("filtergridap");
        // 设置取数实体
        filterGrid.setEntityNumber(queryEntityCode);
        this.setFilterFields(filterGrid);

        // 添加权限筛选字段，实体编码+权限项Id
        String permEntityCode = rptTypeVo.getPermEntityNum();
        // These params travel on the show parameter: the permission entity from the VO, the same
        // permission item id passed to the permission lookups below, and adminorg as the parent F7
        // property.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", permEntityCode);
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");

    }

    /**
     * Only the reportlistap key is answered here. Every other key is left to the framework's
     * default control lookup.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        switch (key) {
            case "reportlistap": {
                ReportList report = buildCustomerReport();
                e.setControl(report);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only the root's direct children are searched. If no item has the key reportlistap, a new
     * empty ReportList is returned with its setting row left as the default. If the key is found,
     * the designed list is returned with its setting row turned off.
     */
    protected ReportList buildCustomerReport() {
        ReportList reportList = new ReportList();
        FormRoot rootControl = (FormRoot)this.getView().getRootControl();
        List<Control> items = rootControl.getItems();
        for (Control item : items) {
            if ("reportlistap".equals(item.getKey())) {
                reportList = (ReportList)item;
                reportList.setHasSettingRow(false);
                break;
            }
        }
        return reportList;
    }

    /**
     * Each cast assumes the key is a basedata field on the form. The five basedata fields reach
     * the BeforeF7SelectEvent overload. The filter grid is registered as well, and its
     * advanced-filter pickers are handled by the BeforeFilterF7SelectEvent overload.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit empgroup = (BasedataEdit)this.getControl("empgroup");
        empgroup.addBeforeF7SelectListener(this);

        BasedataEdit payRollGroup = (BasedataEdit)this.getControl("payrollgroup");
        payRollGroup.addBeforeF7SelectListener(this);

        BasedataEdit payRollScene = (BasedataEdit)this.getControl("payrollscene");
        payRollScene.addBeforeF7SelectListener(this);

        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);

        BasedataEdit rptScheme = (BasedataEdit)this.getControl("displayscheme");
        rptScheme.addBeforeF7SelectListener(this);

        // 点击后出现窗口
        addClickListeners(new String[] {"lbl_display", "imgdisplay"});
    }

    /**
     * Captions are rewritten after binding, when the filter grid's columns are available.
     * formatFilterGrid leaves them alone when the openway param is "2".
     */
    @Override
    public void afterBindData(EventObject e) {
        // 显示后格式化筛选字段的列名
        formatFilterGrid();
    }

    /**
     * 新建数据后事件，设置报表显示方案默认方案
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        // 获取默认方案（如有）
        DynamicObject defaultSchemeObj = SalaryRptService
            .queryDefaultScheme(this.getView().getFormShowParameter().getFormId());
        // If no default scheme exists, null is written, which clears displayscheme. Otherwise the
        // scheme's id is set.
        this.getModel().setValue("displayscheme",
            Objects.isNull(defaultSchemeObj) ? null : defaultSchemeObj.getLong("id"));
    }

    /**
     * 操作执行后，打开显示设置弹框
     *
     * @param eventArgs
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs eventArgs) {
        // Only the donothing_setting operation is handled. Every other operation passes through
        // without effect.
        String eventKey = eventArgs.getOperateKey();

        if ("donothing_setting".equals(eventKey)) {
            // 显示设置弹框
            FormShowParameter currFormShowParameter = this.getView().getFormShowParameter();
            // The dialog gets the current form's custom params, including the permission params
            // from initialize, plus isChange false and the report type code matched from this form
            // id.
            Map<String, Object> customParams = currFormShowParameter.getCustomParams();
            FormShowParameter showParameter = new FormShowParameter();
            customParams.put("isChange", Boolean.FALSE);
            // 传入报表类型
            customParams.put("reporttype",
                SalaryRptTypeEnum.getEnumByEntityCode(currFormShowParameter.getFormId()).getCode());
            showParameter.setFormId("hsas_salaryrptdisset");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id dispalySetting must match the case label in closedCallBack, or the
            // refresh after closing never runs.
            showParameter.setCloseCallBack(new CloseCallBack(this, "dispalySetting"));
            showParameter.setCustomParams(customParams);
            this.getView().showForm(showParameter);
            return;
        }

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        // The two action ids are the ones registered in afterDoOperation and click. Any other id
        // is ignored.
        switch (event.getActionId()) {
            case "dispalySetting":
                // 设置显示弹框回调
                Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
                // MapUtils.getBooleanValue returns false for a null map or a missing key. So a
                // dialog closed without return data leaves the report as it is.
                boolean isChange = MapUtils.getBooleanValue(returnData, "isChange");
                if (!isChange) {
                    return;
                }
                this.getView().refresh();// 刷新
                break;
            case "rptSchemeApply":
                // The flag is read from this page's cache. It is removed before refreshing, so a
                // later close without a change does not refresh again.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                Boolean isChanged = pageCache.get("isChanged", Boolean.class);
                if (!Objects.isNull(isChanged) && isChanged) {
                    pageCache.remove("isChanged");
                    this.getView().refresh();// 刷新
                } else {
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Every basedata picker opened from this form gets isShowUsed false. Each case below then adds
     * a permission-based limit that depends on the field name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        ListShowParameter formShowParameter = (ListShowParameter)args.getFormShowParameter();
        formShowParameter.setCustomParam("isShowUsed", false);

        RptTypeVo rptTypeVo = getRptTypeVo();

        // 权限实体编码
        String permEntity = rptTypeVo.getPermEntityNum();

        switch (args.getProperty().getName()) {
            case "org":
                // 根据权限排除无权限组织
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                    permEntity, "47150e89000000ac");
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    formShowParameter.setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                }
                break;
            case "empgroup":
                // 根据权限控制人员组
                QFilter empGroupQfilter = getEmpgrpQfilter("hsas", "/UHMBBGZQ65X", permEntity);
                if (empGroupQfilter != null) {
                    formShowParameter.getListFilterParameter().setFilter(empGroupQfilter);
                }
                break;
            case "payrollgroup":
                // 薪资核算组辅助资料根据权限过滤
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    Set<Long> payRollIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("/UHMBBGZQ65X",
                        permEntity, "47150e89000000ac");
                    if (null != payRollIds) {
                        QFilter payRollFilter = new QFilter("id", "in", payRollIds);

                        formShowParameter.getListFilterParameter().setFilter(payRollFilter);
                    }
                }
                break;
            case "payrollscene":
                // 个税应用场景辅助资料根据权限过滤
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    Set<Long> payRollSceneIds = SWCPermissionServiceHelper.getPayrollSceneSetByPermItem("/UHMBBGZQ65X",
                        permEntity, "47150e89000000ac");
                    if (null != payRollSceneIds) {
                        formShowParameter.getListFilterParameter()
                            .setFilter(new QFilter("id", "in", payRollSceneIds));
                    }
                }
                break;
            case "displayscheme":
                // Only schemes created by the current user for this report's form id are offered.
                // The click handler passes the same form id as reportformid, so the schemes stay
                // separate for each report.
                QFilter qFilter =
                    new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
                // 添加 报表表单标识 过滤
                qFilter.and(new QFilter("reportformid", "=", this.getView().getFormShowParameter().getFormId()));
                formShowParameter.setCaption(ResManager.loadKDString("报表显示方案", "SalaryDetailFormRpt_3", "swc-hsas-formplugin"));
                formShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }

    }

    /**
     * 高级筛选字段的F7过滤
     * 
     * @param filterEvent
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent filterEvent) {
        // Handles pickers opened from the advanced filter grid. The switch keys are full field
        // paths from the query entity, such as caltask.name.
        RptTypeVo rptTypeVo = getRptTypeVo();
        // 权限实体编码
        String permEntity = rptTypeVo.getPermEntityNum();

        switch (filterEvent.getFieldName()) {
            case "caltask.name":
                // 根据权限控制薪酬核算任务
                List<QFilter> calTaskFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                    "hsas_calpayrolltask", "47150e89000000ac");
                if (calTaskFilter != null) {
                    calTaskFilter.forEach(obj -> {
                        filterEvent.addCustomQFilter(obj);
                    });
                }

                filterEvent.addCustomParam("callFromRefBillEdit", true);
                break;
            case "caltask.calrule.name":
                // 根据权限控制算薪规则
                filterEvent.addCustomParam("isShowUsed", false);
                List<QFilter> calRuleFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                    "hsas_calrule", "47150e89000000ac");
                if (calRuleFilter != null) {
                    calRuleFilter.forEach(obj -> {
                        filterEvent.addCustomQFilter(obj);
                    });
                }
                break;
            case "salaryfilev.salarycalcstyle.name":
                // 根据权限控制薪酬核算方式
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                    permEntity, "47150e89000000ac");
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter salaryCalcStyleFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle",
                        hasPermOrgResult.getHasPermOrgs(), true);
                    if (salaryCalcStyleFilter != null) {
                        filterEvent.addCustomQFilter(salaryCalcStyleFilter);
                    }
                }
                break;
            case "empentrelv.enterprise.name":
                // 根据权限控制业务实体
                HasPermOrgResult orgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", permEntity,
                    "47150e89000000ac");

                // The org limit follows the same rule as salarycalcstyle.
                if (!orgResult.hasAllOrgPerm()) {
                    QFilter enterPriseFilter = SWCPermissionServiceHelper.getBaseDataFilter("hbss_enterprise",
                        orgResult.getHasPermOrgs(), true);
                    if (enterPriseFilter != null) {
                        filterEvent.addCustomQFilter(enterPriseFilter);
                    }
                }
                // Unlike the other cases, this status and enable filter is added every time, even
                // when the user has permission for all orgs.
                QFilter defaultFilter = new QFilter("status", "=", "C");// 查询已审核数据
                defaultFilter.and("enable", "!=", "10");
                filterEvent.addCustomQFilter(defaultFilter);
                break;
            default:
                break;
        }

    }

    /**
     * Both the label and the image open the scheme dialog. If a scheme is selected, its id becomes
     * the pkId so the dialog opens on it. If none is selected, no pkId is set.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "lbl_display":
            case "imgdisplay":// 方案支持新增和浏览点击
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("hsas_salaryrptdisplayschm");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 传入当前选择的显示方案的id
                DynamicObject schemeObj = (DynamicObject)this.getModel().getValue("displayscheme");
                if (!Objects.isNull(schemeObj)) {
                    showParameter.setPkId(schemeObj.getString("id"));
                }
                // 根据报表的表单标识来区分
                showParameter.setCustomParam("reportformid", this.getView().getFormShowParameter().getFormId());
                showParameter.setCustomParam("schmview_hide", "false");// 数据查询列表视图是否隐藏
                // The action id rptSchemeApply is matched in closedCallBack, which refreshes only
                // when the page cache holds isChanged true.
                CloseCallBack closeCallBack = new CloseCallBack(this, "rptSchemeApply");// 注册返回事件
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * The page id and form id let the query side tell apart several open pages of the same or
     * different salary reports.
     */
    @Override
    public void beforeQuery(final ReportQueryParam queryParam) {

        ReportView view = (ReportView)this.getView();

        // 报表多页面支持，添加自定义参数
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("pageid", view.getPageId());
        customParam.put("formid", this.getView().getFormShowParameter().getFormId());

        // The hook runs after pageid and formid are stored, so a subclass can add keys and could
        // also overwrite these two.
        this.addCustomParamBeforeQuery(customParam);

        LOGGER.info("xyz: " + "getFilterItems= " + queryParam.getFilter().getFilterItems());
        LOGGER.info("xyz: " + "getCommFilter= " + queryParam.getFilter().getCommFilter());
        LOGGER.info("xyz: " + "customParam= " + customParam);
    }

    /**
     * 子类重写，设置本次查询需要添加的自定义额外参数，会放入自定义参数customParam中
     * 
     * @param customParam
     */
    protected void addCustomParamBeforeQuery(final Map<String, Object> customParam) {}

    /**
     * 前端格式化筛选字段的列名
     */
    private void formatFilterGrid() {
        // 打开方式为 2 时不格式化筛选字段
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // For example, openway "2" returns at once and the grid keeps its original captions.
        String openWay = (String)showParameter.getCustomParam("openway");
        if ("2".equals(openWay)) {
            return;
        }

        // 格式化
        Map<String, Object> nameMap = this.buildNameMap();
        FilterGrid filterGrid = this.getControl("filtergridap");
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
        for (Map<String, Object> map : fieldColumns) {
            // 筛选字段的编码和标题
            String fieldName = (String)map.get("fieldName");// 编码
            String fieldCaption = (String)map.get("fieldCaption");// 标题
            // 查找有无自定义名称，设置自定义字段名称
            Object nameObj = nameMap.get(fieldName);
            if (nameObj != null) {
                map.put("fieldCaption", nameObj);
            } else {// 无自定义字段名称时截取'.'之前的部分
                // Example: with no custom name, a caption "Task.Name" becomes "Task", and a
                // caption with no dot is kept as it is.
                if (fieldCaption.indexOf('.') >= 0) {
                    int pointIndex = fieldCaption.indexOf('.');
                    map.put("fieldCaption", fieldCaption.substring(0, pointIndex));// 截取
                }
            }
        }
    }

    /**
     * 构建筛选字段映射表
     * 
     * @return map(fieldName, fieldDspName)
     */
    private Map<String, Object> buildNameMap() {
        // With no nodes the map is empty, so every caption falls back to the dot truncation. If
        // two nodes share a number, the later node's name wins.
        Map<String, Object> nameMap = Maps.newHashMapWithExpectedSize(16);
        List<RptShowNodeVo> moreFilterNodes = getMoreFilterNodes();// 更多筛选条件页签字段列表
        if (CollectionUtils.isEmpty(moreFilterNodes)) {
            return nameMap;
        }
        for (RptShowNodeVo nodeVo : moreFilterNodes) {
            nameMap.put(nodeVo.getNumber(), nodeVo.getMoreFilterName());// 字段名称变成标题
        }
        return nameMap;
    }

    /**
     * 设置筛选字段
     * 
     * @param filterGrid
     */
    private void setFilterFields(FilterGrid filterGrid) {
        // With no nodes an empty list is still passed, so the grid gets an empty field key list.
        ArrayList<String> filterFileds = new ArrayList<>();// 筛选字段key集合
        List<RptShowNodeVo> moreFilterNodes = getMoreFilterNodes();// 更多筛选条件页签字段列表
        if (!CollectionUtils.isEmpty(moreFilterNodes)) {
            for (RptShowNodeVo nodeVo : moreFilterNodes) {
                filterFileds.add(nodeVo.getNumber());// 筛选字段编码
            }
        }
        filterGrid.setFilterFieldKeys(filterFileds);
    }


    /**
     * 合计设置
     * 
     * @param queryParam
     * @param displaySetMap
     */
    protected void addTotalSet(final ReportQueryParam queryParam, final Map<String, Object> displaySetMap) {
        // Defaults to true when displaySetMap is null or has no isshowtotal entry. The existing
        // filter item is updated if present, otherwise one is added, so the filter never holds
        // two.
        boolean isShowTotal = MapUtils.getBooleanValue(displaySetMap, "isshowtotal", true);// 是否显示合计，默认显示(Boolean)
        FilterItemInfo totalItem = queryParam.getFilter().getFilterItem("isshowtotal");
        if (totalItem != null) {
            totalItem.setValue(Boolean.valueOf(isShowTotal));
        } else {
            queryParam.getFilter().addFilterItem("isshowtotal", Boolean.valueOf(isShowTotal));
        }
    }

    /**
     * 小计类型设置
     * 
     * @param queryParam
     * @param displaySetMap
     */
    protected void addSubTotalSet(final ReportQueryParam queryParam, final Map<String, Object> displaySetMap) {
        // Example: a map without sumtype gives sumtypesign 2. As with the total flag, the existing
        // item is updated rather than a second one added.
        int sumType = MapUtils.getInteger(displaySetMap, "sumtype", 2);// 小计类型
        FilterItemInfo item = queryParam.getFilter().getFilterItem("sumtypesign");
        if (item != null) {
            item.setValue(sumType);
        } else {
            queryParam.getFilter().addFilterItem("sumtypesign", sumType);
        }
    }

    /**
     * 获取当前报表类型枚举
     *
     * @return
     */
    protected SalaryRptTypeEnum getSalaryRptTypeEnum() {
        // Uses the same form-id lookup as afterDoOperation.
        return SalaryRptTypeEnum.getEnumByEntityCode(this.getView().getFormShowParameter().getFormId());
    }

    /**
     * 获取指定月份的月初
     * 
     * @param period
     * @param monthAmount 加减月数
     * @return
     */
    protected Date getMonthFirstDay(Date period, int monthAmount) {
        // Months are added first and the day is then set to 1. The time of day is kept from
        // period. For example, a date late in month M with monthAmount -1 gives day 1 of month
        // M-1.
        Calendar cal = Calendar.getInstance();
        cal.setTime(period);
        cal.add(Calendar.MONTH, monthAmount);
        cal.set(Calendar.DAY_OF_MONTH, 1);// 变成月初
        return cal.getTime();
    }

    /**
     * 重置控件值
     * 
     * @param openKeys
     * @param offKeys
     */
    protected void resetControl(String[] openKeys, String[] offKeys) {
        // Open keys become visible and required. Off keys become hidden and optional, and are
        // cleared through setValue so the client shows the empty value. Each key must name a
        // FieldEdit control.
        for (String openKey : openKeys) {
            this.getView().setVisible(Boolean.TRUE, openKey);
            ((FieldEdit)this.getControl(openKey)).setMustInput(true);
        }
        for (String offKey : offKeys) {
            this.getView().setVisible(Boolean.FALSE, offKey);
            ((FieldEdit)this.getControl(offKey)).setMustInput(false);
            this.setValue(offKey, null);
        }
    }

    /**
     * 设置值
     * 
     * @param key
     * @param object
     */
    protected void setValue(String key, Object object) {
        // Writes the value to the model, then updateView pushes that one field to the client.
        this.getModel().setValue(key, object);
        this.getView().updateView(key);
    }

    /**
     * 根据权限获取人员组
     * 
     * @param appNumber
     * @param appId 应用ID
     * @param entityNumber 实体编码
     * @return 根据出现人员组的权限获取人员组
     */
    protected QFilter getEmpgrpQfilter(String appNumber, String appId, String entityNumber) {

        // Looks up the enabled business type of the given app and limits the list by that business
        // type. It then adds the emp group ids permitted for the entity.
        HRBaseServiceHelper hbssAppBusinessType = new HRBaseServiceHelper("hbss_appbusinesstype");
        QFilter appQFliter = new QFilter("app.number", "=", appNumber);
        QFilter typeEnableQFliter = new QFilter("enable", "=", "1");
        DynamicObject dynamicObject = hbssAppBusinessType.queryOriginalOne("businesstype",
            new QFilter[] {appQFliter.and(typeEnableQFliter)});
        QFilter empGroupQfilter = null;
        if (dynamicObject != null) {
            empGroupQfilter = new QFilter("bussinessfield", "=", dynamicObject.getLong("businesstype"));
        }

        Set<Long> empGroupSet =
            SWCPermissionServiceHelper.getEmpgrpSetByPermItem("/UHMBBGZQ65X", entityNumber, "47150e89000000ac");
        // Four outcomes: neither part found gives null; only the business type gives a
        // bussinessfield filter; only the id set gives an id filter; both are joined with and.
        if (empGroupSet == null) {
            return empGroupQfilter;
        } else {
            if (empGroupQfilter == null) {
                empGroupQfilter = new QFilter("id", "in", empGroupSet);
            } else {
                empGroupQfilter.and("id", "in", empGroupSet);
            }
            return empGroupQfilter;
        }
    }

    /**
     * 获取当前报表类型VO对象
     * 
     * @return
     */
    protected RptTypeVo getRptTypeVo() {
        // Both VO lookups pass this page's cache and the current form id to SalaryRptService, so
        // callers here use the report type of the form that is actually open.
        return SalaryRptService.getRptTypeVo(this.getView().getPageCache(),
            this.getView().getFormShowParameter().getFormId());
    }

    /**
     * 查询方案中当前页签的字段节点集合
     *
     * @return
     */
    protected List<RptShowNodeVo> getMoreFilterNodes() {
        return SalaryRptService.getMoreFilterNodes(this.getView().getPageCache(),
            this.getView().getFormShowParameter().getFormId());
    }

}
