/*
 * Customizes the pay detail list in several ways. It reorders the status choices of the linked
 * account change bill, and shapes the list query and filter panel from parameters passed by the
 * opening page. It formats pay and calculation amounts with their currency sign and precision,
 * opens related lists from two hyperlink columns, and records payment time after the payroll
 * operation. Amount formatting is split over two events: beforePackageData builds per-row strings
 * into two maps for the current page, and packageData reads them back by row id for the two amount
 * columns. When the pay detail entity is sharded, setFilter requires a payroll month range of at
 * most 365 days, and the shard check is cached in the page cache.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCPayDetailList extends AbstractListPlugin {

    private final Log logger = LogFactory.getLog(SWCPayDetailList.class);

    /**
     * Field key of the hyperlink column that opens the calculation person list of the row's
     * calculation task.
     */
    private final String FIELD_TASK = "caltask_number";
    // 月或年的开始日期
    public static final String BEGIN_DATE = "beginDate";
    //月或年的结束日期
    public static final String END_DATE = "endDate";
    // 打开明细页面时预设的发薪任务编码
    public static final String DEFAULT_TASK_NUMBERS = "defaultTaskNumbers";

    /**
     * Formatted pay amount for each row id of the page being packaged; rebuilt on every
     * beforePackageData call and read by setAmountScale.
     */
    private Map<String, String> payFormatMap;
    /**
     * Same as payFormatMap, but for the calculation amount and its currency.
     */
    private Map<String, String> calFormatMap;
    /**
     * Compare operator text that marks a payrolldate filter as a non-empty check rather than a
     * date range.
     */
    private String IS_NOT_NULL = "is not null";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Replaces the combo items of the account change bill's status property with a fixed order
        // each time the list binds data.
        accountStatusComboItemChange();
    }

    /**
     * Walks from the pay detail entity to its acctmodifybill base data property, then to that base
     * data type's billstatus property, and sets the reordered items on it; the casts require those
     * property kinds.
     */
    private void accountStatusComboItemChange() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_paydetail");
        IDataEntityProperty property = mainEntityType.getProperties().get("acctmodifybill");
        BasedataProp basePro = (BasedataProp) property;
        BillStatusProp billStatusProp = (BillStatusProp) basePro.getDynamicComplexPropertyType().getProperty("billstatus");
        List<ValueMapItem> billStatusList = billStatusProp.getComboItems();
        billStatusProp.setComboItems(orderBillStatusList(billStatusList));
    }

    /**
     * Builds a list holding only the items with values A, B, G, D, C, E, in that order; items with
     * any other value are left out, and a value with no matching item yields a null entry.
     */
    private List<ValueMapItem> orderBillStatusList(List<ValueMapItem> billStatusList) {
        final int size = billStatusList.size();
        List<ValueMapItem> newBillStatusList = new ArrayList<>(size);
        newBillStatusList.add(getValueMapItemByString(billStatusList, "A"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "B"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "G"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "D"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "C"));
        newBillStatusList.add(getValueMapItemByString(billStatusList, "E"));
        return newBillStatusList;
    }

    /**
     * Linear search returning the first item whose value equals val, or null when none matches.
     */
    private ValueMapItem getValueMapItemByString(List<ValueMapItem> billStatusList, String val) {
        for (ValueMapItem valueMapItem : billStatusList) {
            if (SWCStringUtils.equals(val, valueMapItem.getValue())) {
                return valueMapItem;
            }
        }
        return null;
    }

    /**
     * Adjusts the list query: enforces the payroll month range on sharded data, drops the
     * abandoned status filter on the first query after opening with a date map, and narrows to
     * preset ids.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // checkLevelTable runs first and is cached, so the range check only applies when the pay
        // detail entity has an active shard config; checkPayrollDateValue may remove the
        // payrolldate filter from qFilters before the exception is thrown, and an empty filter
        // list also fails the check.
        if (checkLevelTable() && !checkPayrollDateValue(qFilters)) {
            String msg = ResManager.loadKDString(
                    "“薪资所属年月”过滤条件：请选择1年范围内的薪资所属年月。", "SWCPayDetailList_5", "swc-hsas-formplugin");
            throw new KDBizException(msg);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Date> payRollDateModifyMap = (Map<String, Date>) formShowParameter.getCustomParam("defaultDateMap");
        String isFirst = this.getView().getPageCache().get("isFirst");
        // The isFirst page cache flag makes the abandonedstatus removal happen only once per page,
        // so later searches keep whatever abandoned status filter is set.
        if (SWCStringUtils.isEmpty(isFirst) && payRollDateModifyMap != null) {
            qFilters.removeIf(qFilter -> ("abandonedstatus").equals(qFilter.getProperty()));
            this.getView().getPageCache().put("isFirst", "0");
        }

        // Preset row ids passed by the opening page; null or empty adds no id restriction.
        List<Long> ids = (List<Long>) formShowParameter.getCustomParam("defaultIds");

        if (ids != null && !ids.isEmpty()) {
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Handles two hyperlink columns; both cancel the default navigation and work from the focused
     * row's primary key.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (SWCStringUtils.equals(FIELD_TASK, args.getHyperLinkClickEvent().getFieldName())) {
            // 阻止跳转
            args.setCancel(true);
            IListView listview = (IListView) this.getView();
            // 点击超链接所在行的数据包id
            Long enrollId = (Long) listview.getFocusRowPkId();
            String formId = ((AbstractListView) listview).getBillFormId();
            // Checks the focused row still exists in the list's bill form before reading it, so a
            // missing row shows a notice instead of opening a list.
            boolean isEnRollIdExists = SWCShowFormServiceHelper.isExists(enrollId, formId);
            if (!isEnRollIdExists) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("数据已不存在，可能被其他人删除了。",
                                "CalPayrollTaskList_0",
                                "swc-hsas-formplugin"));
                return;
            }

            // 通过enrollId弹出 薪酬核算列表
            Long taskId = getTaskId(enrollId);
            CalPayrollTaskHelper.openCalPersonListView(this, taskId);
        } else if (SWCStringUtils.equals("acctmodifybill_billno", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listview = (IListView) this.getView();
            // 点击超链接所在行的数据包id
            Long enrollId = (Long) listview.getFocusRowPkId();
            // Opens the account change bill list in a new main tab, passing as defaultIds the ids
            // of every bill whose entry references this pay detail; when none exist,
            // getAcctModifyBillId has already shown an error and an empty list is passed.
            List<Long> billIds = getAcctModifyBillId(enrollId);
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_acctmodifybill");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("defaultIds", billIds);
            this.getView().showForm(show);
        }
    }

    /**
     * Reads caltask.id from one pay detail by primary key; returns null if no detail has that key.
     */
    private Long getTaskId(Long pkId) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperties = "caltask.id";
        DynamicObject payDetail = payDetailHelper.queryOne(
                selectProperties, pkId);
        if (payDetail == null) {
            return null;
        }
        return payDetail.getLong(selectProperties);
    }

    /**
     * Finds account change bills by matching any entry's paydetail against pkId and returns their
     * ids.
     */
    private List<Long> getAcctModifyBillId(Long pkId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        QFilter filter = new QFilter("entryentity.paydetail", "=", pkId);
        DynamicObject[] dynamicObjects = helper.query("id", new QFilter[]{filter});
        // With no matching bill, shows a deleted-data notice and returns an empty list instead of
        // null, so the caller still opens the list.
        if (dynamicObjects.length == 0) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了",
                    "CalPayrollTaskList_0", "swc-hsas-formplugin");
            this.getView().showErrorNotification(errorTips);
            return new ArrayList<>(10);
        }
        List<Long> billIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        return billIds;
    }

    /**
     * Per-cell event; setAmountScale swaps in the string precomputed for this row in
     * beforePackageData.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        setAmountScale(e);

    }

    /**
     * Both maps are replaced on each call, so they only hold the rows of the page data given with
     * this event.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        payFormatMap = Maps.newHashMapWithExpectedSize(16);
        calFormatMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection pageDatas = e.getPageData();
        for (DynamicObject data : pageDatas) {
            String id = data.getString("id");
            // A column is formatted only when both the currency and the amount are in the page
            // data; rows lacking them get no map entry, and setAmountScale then sets a null format
            // value.
            if (data.containsProperty("paycurrency") && data.containsProperty("payamount")) {
                String paycurrencysign = data.getString("paycurrency.sign");
                BigDecimal payamount = data.getBigDecimal("payamount");
                // For example, amount 1234.5 with precision 2 and sign S gives S1,234.50.
                String payFormat = getAmountScaleFormatValue(payamount, data.getInt("paycurrency.amtprecision"),
                        paycurrencysign);
                payFormatMap.put(id, payFormat);
            }
            if (data.containsProperty("calcurrency") && data.containsProperty("calamount")) {
                String calcurrencysign = data.getString("calcurrency.sign");
                BigDecimal calamount = data.getBigDecimal("calamount");
                String calFormat = getAmountScaleFormatValue(calamount, data.getInt("calcurrency.amtprecision"),
                        calcurrencysign);
                calFormatMap.put(id, calFormat);
            }
        }
    }

    /**
     * Pins the person name, employee number and salary file number columns, except when the list
     * is opened with an option parameter or as a lookup.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String option = (String) listShowParameter.getCustomParam("option");
        if (null != option || listShowParameter.isLookUp()) {
            return;
        }
        args.getListColumn("salaryfilehis.person.name").setFixed(true);
        args.getListColumn("salaryfilehis.employee.empnumber").setFixed(true);
        args.getListColumn("salaryfilehis.number").setFixed(true);
    }

    /**
     * Looks up the precomputed string by the row's id; only the payamount and calamount columns
     * are changed, and other columns keep their own format.
     */
    private void setAmountScale(PackageDataEvent e) {
        ColumnDesc columnDesc = (ColumnDesc) e.getSource();
        String fieldName1 = columnDesc.getFieldKey();
        if (SWCStringUtils.equals(fieldName1, "payamount")) {
            String id = e.getRowData().getString("id");
            String formatValue = payFormatMap.get(id);
            e.setFormatValue(formatValue);
        } else if (SWCStringUtils.equals(fieldName1, "calamount")) {
            String id = e.getRowData().getString("id");
            String formatValue = calFormatMap.get(id);
            e.setFormatValue(formatValue);
        }
    }

    private String getScaleFormatValue(BigDecimal value, int scale) {
        BigDecimal zero = new BigDecimal("0");
        BigDecimal one = new BigDecimal("1");
        StringBuilder format = null;
        if (null != value && value.divide(one, 0, RoundingMode.DOWN).compareTo(zero) != 0) {
            format = new StringBuilder("#,###");
        } else {
            format = new StringBuilder("0");
        }
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; i++) {
            format.append('0');
        }
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        return myFormat.format(value);
    }

    /**
     * Prefixes the currency sign, or nothing when it is empty, to the amount formatted with scale
     * decimal places and thousands grouping.
     */
    private String getAmountScaleFormatValue(BigDecimal value, int scale, String logo) {
        BigDecimal zero = new BigDecimal("0");
        BigDecimal one = new BigDecimal("1");
        if (SWCStringUtils.isEmpty(logo)) {
            logo = "";
        }
        StringBuilder logoBuilder = new StringBuilder(logo);

        StringBuilder format = new StringBuilder();
        // Dividing by one at scale 0 with DOWN truncates toward zero, so the test asks whether the
        // integer part is non-zero; for 0.75 it is 0, and pattern 0 keeps the leading zero to give
        // 0.75 at scale 2, where #,### would print .75.
        if (null != value && value.divide(one, 0, RoundingMode.DOWN).compareTo(zero) != 0) {
            format.append("#,###");
        } else {
            format.append('0');
        }
        // Scale sets the number of fixed decimal places: scale 2 turns #,### into #,###.00, so
        // 1234.5 formats as 1,234.50; scale 0 or less adds no decimal point and no digits.
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; i++) {
            format.append('0');
        }
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        String formatValue = myFormat.format(value);
        StringBuilder valueBuilder = logoBuilder.append(formatValue);
        return valueBuilder.toString();
    }

    /**
     * Sets filter panel defaults from the opener's custom parameters: task numbers and employee
     * numbers on the fast filter columns, and org, payroll month and abandoned status on the
     * common filter columns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            List<FilterColumn> columns = args.getFastFilterColumns();
            if (columns != null && !columns.isEmpty()) {
                for (FilterColumn column : columns) {
                    String fieldName = column.getFieldName();
                    switch (fieldName) {
                        case "caltask.number":
                            List<String> defaultTaskNumbers = (List<String>) formShowParameter.getCustomParam(DEFAULT_TASK_NUMBERS);
                            if (defaultTaskNumbers != null) {
                                List<Object> defaultValues = new ArrayList<>(defaultTaskNumbers);
                                column.setDefaultValues(defaultValues);
                                // 指定发薪任务时清空发薪状态的默认值
                                FilterColumn paystateColumn = args.getFilterColumn("paystate");
                                paystateColumn.setDefaultValue(null);
                            }
                            break;
                        case "salaryfilehis.employee.empnumber":
                            // Employee numbers preset by the opener; without them the column keeps
                            // its own default.
                            List<String> defaultEmpNumbers = (List<String>) formShowParameter.getCustomParam("defaultEmpNumbers");
                            if (defaultEmpNumbers != null) {
                                List<Object> defaultValues = new ArrayList<>(defaultEmpNumbers);
                                column.setDefaultValues(defaultValues);
                            }
                            break;
                    }
                }
            }
            List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
            String beginDate = (String) formShowParameter.getCustomParam(BEGIN_DATE);
            String endDate = (String) formShowParameter.getCustomParam(END_DATE);
            Map<String, Date> payRollDateModifyMap = (Map<String, Date>) formShowParameter.getCustomParam("defaultDateMap");

            // For payrolldate both defaults may apply; the defaultDateMap range is set second, so
            // it wins when the opener passes both a string range and a date map.
            fastFilterColumns.forEach(filterColumn -> {
                String name = filterColumn.getFieldName();
                if (SWCStringUtils.equals(name, "org.name")) {
                    filterColumn.setDefaultValue(null);
                }
                // 设置页面默认的薪资周期开始时间和结束时间
                if (SWCStringUtils.isNotEmpty(beginDate) && SWCStringUtils.isNotEmpty(endDate) && SWCStringUtils.equals(name, "payrolldate")) {
                    CommonDateFilterColumn commonDateFilterColumn = (CommonDateFilterColumn) filterColumn;
                    commonDateFilterColumn.setDefaultValues(new Object[]{beginDate, endDate});
                }
                // 按传入的日期范围设置薪资所属年月的默认值
                if (SWCStringUtils.equals(name, "payrolldate") && payRollDateModifyMap != null && !payRollDateModifyMap.isEmpty()) {
                    CommonDateFilterColumn commonDateFilterColumn = (CommonDateFilterColumn) filterColumn;
                    commonDateFilterColumn.setDefaultValues(new Object[]{payRollDateModifyMap.get("beginDate"), payRollDateModifyMap.get("endDate")});
                }

                // 设置废弃状态默认值为空
                if (SWCStringUtils.equals(name, "abandonedstatus") && payRollDateModifyMap != null && !payRollDateModifyMap.isEmpty()) {
                    filterColumn.setDefaultValue(null);
                }
            });
        }

    }

    /**
     * Narrows or widens the choices offered in filter F7 pickers, depending on the field being
     * selected.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "salaryitem.id":
            case "salaryitem.name":
                List<QFilter> qFilters = new ArrayList<>();
                setAmoutFilter(qFilters);
                filters.addAll(qFilters);
                break;
            case "company.id":
            case "company.name":
                List<QFilter> companyFilters = new ArrayList<>();
                setCompanyFilter(companyFilters);
                filters.addAll(companyFilters);
                break;
            case "empgroup.id":
            case "empgroup.name":
                // Only employee groups granted for the hsas app are offered.
                QFilter empGroupFilter = new QFilter("id", "in" , SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "caltask.id":
            case "caltask.name":
            case "caltask.number":
                // 去掉状态过滤，所有薪酬核算任务均可选择
                Iterator<QFilter> iterator = filters.iterator();
                while (iterator.hasNext()){
                    QFilter qfilter = iterator.next();
                    if(SWCStringUtils.equals(qfilter.getProperty(),"status")){
                        iterator.remove();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Excludes administrative organizations whose org type standard number is 1040_S from the
     * company picker.
     */
    private void setCompanyFilter(List<QFilter> qFilters) {
        QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.number", "!=", "1040_S");
        qFilters.add(companyFilter);
    }

    /**
     * Salary items offered must show as amounts and have an enable value other than 2.
     */
    private void setAmoutFilter(List<QFilter> qFilters) {
        QFilter amountFilter = new QFilter("datatype.showtype", "=", "amount");
        QFilter enableFilter = new QFilter("enable", "!=", "2");
        qFilters.add(enableFilter);
        qFilters.add(amountFilter);
    }

    /**
     * After the payroll operation, writes back payment data for the successful rows before showing
     * the result, so the notification appears after the update.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "payroll":
                OperationResult result = args.getOperationResult();
                // Only successful primary keys are written back; failed rows are not touched.
                List<Object> pkidCollection = result.getSuccessPkIds();
                updatePayrollState(pkidCollection);
                showOperationResult(result);
                break;
            default:
                break;
        }

    }

    /**
     * Replaces the framework's own message: no success gives an error notice, all success gives a
     * success notice, and a mix opens a result form.
     */
    private void showOperationResult(OperationResult result) {
        result.setShowMessage(false);
        List<Object> pkidCollection = result.getSuccessPkIds();
        List<IOperateInfo> failCollection = result.getAllErrorOrValidateInfo();
        if (null == pkidCollection || pkidCollection.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("只可对付款状态为待付款且未生成代发单且银行卡信息完整且未在银行卡变更流程中且未停缓发且未终止发放且未废弃的明细操作完成付款。",
                    "SWCPayDetailList_4", "swc-hsas-formplugin"));
            return;
        }
        if (null == failCollection || failCollection.size() < 1) {
            String notification = ResManager.loadKDString("完成付款成功。", "SWCPayDetailList_1", "swc-hsas-formplugin");
            this.getView().showSuccessNotification(notification);
        } else {
            // For example, 3 successes and 2 errors give a total of 5, and the form lists one
            // generic reason line rather than the individual error messages.
            int successCount = pkidCollection.size();
            int failCount = failCollection.size();
            int sumCount = successCount + failCount;
            String title = MessageFormat.format(ResManager
                            .loadKDString("共{0}条数据，完成付款成功{1}条，失败{2}条",
                                    "SWCPayDetailList_2", "swc-hsas-formplugin"),
                    sumCount, successCount, failCount);
            List<String> failList = new ArrayList<>();

            failList.add(ResManager.loadKDString("只可对付款状态为待付款且未生成代发单且银行卡信息完整且未在银行卡变更流程中且未停缓发且未终止发放且未废弃的明细操作完成付款。", "SWCPayDetailList_4", "swc-hsas-formplugin"));
            FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(ResManager
                            .loadKDString("完成付款", "SWCPayDetailList_3", "swc-hsas-formplugin"), title,
                    failList);
            this.getView().showForm(resultParameter);
        }

    }

    /**
     * Stamps the current time as payedtime on each successful pay detail, saves the details, then
     * asks AgencyPayWriteBackService to update the pay state of the distinct calculation persons
     * they point to.
     */
    private void updatePayrollState(List<Object> pkidCollection) {
        // 记录薪资明细的付款时间
        SWCDataServiceHelper helperDetail = new SWCDataServiceHelper("hsas_paydetail");
        QFilter[] filters = {new QFilter("id", "in", pkidCollection)};
        String properties_detail = "id, calpersonid,paystate,agencypaystate,payedtime";
        DynamicObject[] details = helperDetail.query(properties_detail, filters);
        // No matching details means there is nothing to save or write back.
        if (null == details || details.length < 1) {
            return;
        }
        // Sizes the set from the detail count, for example 30 details give 40; the set drops
        // repeats of the same calpersonid.
        int expectedSize = details.length * 4 / 3;
        Set<Long> calPersonIds = Sets.newHashSetWithExpectedSize(expectedSize);
        for (DynamicObject detail : details) {
            // Each detail gets its own new Date, so times can differ slightly within one call.
            detail.set("payedtime", new Date());
            Long calPkid = detail.getLong("calpersonid");
            calPersonIds.add(calPkid);
        }
        // Details are saved before the write-back, so the calculation person update runs after
        // payedtime is stored.
        helperDetail.update(details);
        // 更新薪资核算人员表的PayState字段
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        service.updateCaltablePayState(calPersonIds);
        return;
    }


    /**
     * Tells whether hsas_paydetail has a shard config with status 2; the answer is stored as true
     * or false text under isShard in the page cache, so the query runs once per page.
     */
    private boolean checkLevelTable() {
        String isShard = this.getView().getPageCache().get("isShard");
        if (SWCStringUtils.isEmpty(isShard)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_cbs_shard_config");
            QFilter filter = new QFilter("entitynumber", "=", "hsas_paydetail");
            filter.and(new QFilter("configstatus", "=", "2"));
            boolean exists = helper.isExists(new QFilter[]{filter});
            this.getView().getPageCache().put("isShard", Boolean.toString(exists));
            return exists;
        }
        return Boolean.parseBoolean(isShard);
    }

    /**
     * @param qFilters 列表过滤条件
     * @return 过滤条件为空，或薪资所属年月条件不合法、为非空查询、范围超过一年时返回false（并移除该条件），否则true
     */
    private boolean checkPayrollDateValue(List<QFilter> qFilters) {
        // With no filters at all the check fails, which makes setFilter reject an unfiltered query
        // on sharded data.
        if (qFilters.size() == 0) {
            return false;
        }
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if ("payrolldate".equals(filter.getProperty())) {
                List<QFilter.QFilterNest> nests = filter.getNests(false);
                // A payrolldate filter must be a begin condition with exactly one nested end
                // condition; any other shape is removed and fails.
                if (nests == null || nests.size() != 1) {
                    iterator.remove();
                    return false;
                }
                // 非空查询直接删除，不做范围校验
                if (IS_NOT_NULL.equals(filter.getCP())) {
                    iterator.remove();
                    return false;
                }
                if (nests.size() == 1) {
                    Date beginDate = (Date) filter.getValue();
                    Date endDate = (Date) nests.get(0).getFilter().getValue();
                    // The span is counted in whole days by integer division of milliseconds; for
                    // example, an end 366 days after the begin gives 366 and fails, while 365
                    // passes.
                    long dayCount = (endDate.getTime() - beginDate.getTime()) / (24 * 60 * 60 * 1000);
                    if (dayCount > 365) {
                        iterator.remove();
                        return false;
                    }
                }
            }
        }
        // Reached when every payrolldate filter passed or none was present, so a filter list
        // without a payrolldate condition passes.
        return true;
    }

}
