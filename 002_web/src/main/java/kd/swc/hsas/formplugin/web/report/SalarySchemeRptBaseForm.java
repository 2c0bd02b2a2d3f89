/*
 * Drives the filter side of a salary report page and adapts it to how the page was opened, read
 * from the "openway" custom parameter. initialize sets the parameter to "1" when it is absent, and
 * afterCreateNewData, verifyQuery and beforeQuery then branch on it: "1" runs the local validation
 * and adds display and total settings, while any other value hands validation to the subclass's
 * citeVerifyQuery. The "period" mode (A, B or C) decides which pair of date or period controls is
 * shown, both when data is bound and whenever the mode changes. The two lookups are narrowed
 * before selection, range fields are checked as they change, and the payroll and start-pay date
 * columns are shown and exported as year-month text.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public abstract class SalarySchemeRptBaseForm extends SalaryRptAbstractForm {
    private static Log LOGGER = LogFactory.getLog(SalarySchemeRptBaseForm.class);
    /**
     * Pattern that packageData and preProcessExportData both pass to formatDateField, so the grid
     * and the exported file show the same year-month text for the two date columns.
     */
    private static String yearMonStr = "yyyy-MM";

    @Override
    public void initialize() {
        // Runs before afterCreateNewData, verifyQuery and beforeQuery, which read "openway"
        // without a null check, so the default set here is what those hooks see on a standalone
        // open.
        super.initialize();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        // No "openway" means the page was opened on its own; the value becomes "1" and both the
        // report filter panel and the flex panel are shown.
        if (openWay == null) {
            showParam.setCustomParam("openway", "1");
            this.getView().setVisible(Boolean.TRUE, new String[]{"reportfilterap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        } else {
            // Only "2" with a parent view touches the parent's page cache; any other non-null
            // value changes nothing here.
            if (openWay.equals("2")) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // 在父页面缓存中记录当前页面标识
                    SWCPageCache pageCache = new SWCPageCache(parentView);
                    pageCache.put("pageId", this.getView().getPageId());
                }
            }
        }
        return;
    }

    @Override
    public void registerListener(EventObject e) {
        // Both lookups registered here get their list filters from beforeF7Select below.
        super.registerListener(e);
        BasedataEdit periodType = (BasedataEdit) this.getControl("periodtype");
        periodType.addBeforeF7SelectListener(this);
        BasedataEdit calPeriod = (BasedataEdit) this.getControl("calperiod");
        calPeriod.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        // Only openway "2" triggers a full view refresh after new data is created.
        if(openWay.equals("2")){
            this.getView().refresh();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Matches control visibility to the stored "period" value once data is bound; after that,
        // propertyChanged keeps it in step when the mode is edited.
        super.afterBindData(e);
        // 根据薪资期间方式设置日期控件的可见性
        setDateIsVisible((String) this.getModel().getValue("period"));
        return;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        super.beforeF7Select(args);
        ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
        switch (args.getProperty().getName()) {
            case "periodtype":
                // The permission service returns data-rule filters for the period type entity; a
                // null result leaves the lookup list unfiltered.
                List<QFilter> periodTypeFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                        "/UHLXNRR9KPZ",
                        "hsbs_calperiodtype",
                        "47150e89000000ac");
                if (periodTypeFilter != null) {
                    formShowParameter.getListFilterParameter().setQFilters(periodTypeFilter);
                }
                break;
            case "calperiod":
                DynamicObject data = this.getModel().getDataEntity();
                // Limits the period list to periods of the period type currently chosen on the
                // form, which is why propertyChanged clears calperiod whenever the period type
                // changes.
                QFilter calPeriodFilter = new QFilter("periodtypeid", "=", data.getLong("periodtype.id"));
                formShowParameter.getListFilterParameter().setFilter(calPeriodFilter);
                // 缓存期间类型名称
                this.getView().getPageCache().put("periodtypename", data.getString("periodtype.name"));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        // Only "1" runs the built-in checks; every other value, "2" included, goes to
        // citeVerifyQuery.
        if (openWay.equals("1")) {
            return originalVerifyQuery(queryParam, showParam);
        } else {
            return citeVerifyQuery(queryParam, showParam);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String openWay = (String) showParameter.getCustomParam("openway");
        // Display and total settings are added only for openway "1"; other open modes query with
        // the parameters as they arrive.
        if (openWay.equals("1")) {
            originaBeforeQuery(queryParam);
        }
    }

    public void packageData(PackageDataEvent packageDataEvent) {
        // Only the two date columns get new display text; every other column keeps the formatting
        // the report gives it.
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = source.getFieldKey();
        DynamicObject rowData = packageDataEvent.getRowData();
        if (fieldKey.equals("hsas_calpayrolltask.payrolldate")) {
            packageDataEvent.setFormatValue(formatDateField(rowData, "hsas_calpayrolltask.payrolldate", yearMonStr));
        } else if (fieldKey.equals("hsas_salaryfile.startpaydate")) {
            packageDataEvent.setFormatValue(formatDateField(rowData, "hsas_salaryfile.startpaydate", yearMonStr));
        }
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // Collects the property names of the export row type so the date columns are looked up
        // once, not per row.
        Set<String> fields = Sets.newHashSetWithExpectedSize(properties.size());
        properties.forEach(obj -> {
            fields.add(obj.getName());
        });
        boolean containPayrollDate = fields.contains("hsas_calpayrolltask.payrolldate");
        boolean containStartPayDate = fields.contains("hsas_salaryfile.startpaydate");
        // Neither date column present means nothing to rewrite, so the rows are left untouched.
        if (!containPayrollDate && !containStartPayDate) {
            return;
        }
        for (DynamicObject rowData : data) {
            if (containPayrollDate) {
                // Each row's date value is replaced in place by its year-month text, so the export
                // carries the same text the grid shows.
                rowData.set("hsas_calpayrolltask.payrolldate",
                        formatDateField(rowData, "hsas_calpayrolltask.payrolldate", yearMonStr));
            }
            if (containStartPayDate) {
                rowData.set("hsas_salaryfile.startpaydate",
                        formatDateField(rowData, "hsas_salaryfile.startpaydate", yearMonStr));
            }
        }
    }

    private String formatDateField(DynamicObject rowData, String fieldCode, String formatStr) {
        // A null or empty string value is returned as is; otherwise the same field is read as a
        // Date, and the result is its formatted text, or null when no Date can be read.
        String valueStr = rowData.getString(fieldCode);
        if (StringUtils.isEmpty(valueStr)) {
            return valueStr;
        }
        String result = null;
        Date date = rowData.getDate(fieldCode);
        if (date != null) {
            result = SWCDateTimeUtils.format(date, formatStr);
        }
        return result;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read, and its new value is used only for the "period"
        // case; the date cases read both ends from the data entity instead.
        Object value = e.getChangeSet()[0].getNewValue();
        DynamicObject data = this.getModel().getDataEntity();
        switch (propertyName) {
            case "period":
                setDateIsVisible((String) value);
                break;
            case "belongstartdate":
            case "belongenddate":
                Date belongstartdate = data.getDate("belongstartdate");
                Date belongenddate = data.getDate("belongenddate");
                // Compares only when both ends are set, so filling in the first end of a range
                // never warns.
                if (belongstartdate != null && belongenddate != null) {
                    this.compareDate(propertyName, belongstartdate, belongenddate);
                }
                break;
            case "startperiod":
            case "endperiod":
                Date startPeriod = data.getDate("startperiod");
                Date endPeriod = data.getDate("endperiod");
                if (startPeriod != null && endPeriod != null) {
                    // Both month values go through getMonthFirstDay with offset 0 before
                    // comparing, the same step originalVerifyQuery applies to these fields.
                    startPeriod = getMonthFirstDay(startPeriod, 0);
                    endPeriod = getMonthFirstDay(endPeriod, 0);
                    this.compareDate(propertyName, startPeriod, endPeriod);
                }
                break;
            case "periodtype":
                // Clearing the period keeps it consistent with the new type, since the period
                // lookup is filtered by the selected type.
                this.setValue("calperiod", null);
                break;
            default:
                break;
        }
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        // 过滤的文本格式，区间的处理，多选的处理
        String[] formatFilterStr = evt.getFormatedFilterString().split(";");
        int len = formatFilterStr.length;
        FilterInfo filterInfo = evt.getFilter();
        String startPeroidStr =
                ResManager.loadKDString("薪资起始年月", "SalarySumFormRpt_7", "swc-hsas-formplugin");
        String endPeroidStr = ResManager.loadKDString("薪资截止年月", "SalarySumFormRpt_8", "swc-hsas-formplugin");
        // The period label carries a full-width colon, so only entries starting a period list
        // match it.
        String calPeroidStr =
                ResManager.loadKDString("期间", "SalarySumFormRpt_34", "swc-hsas-formplugin").concat("：");

        StringBuilder formatStringBuilder = new StringBuilder();
        // A new formatter is made on each call; start and end year-month entries are rewritten as
        // "label : yyyy/MM" from the filter's own dates instead of the preformatted text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
        int calPeroidCount = 0;
        boolean isCount = false;
        for (int i = 0; i < len; i++) {
            String filterStr = formatFilterStr[i];
            // 存在年月区间时，应该取过滤参数，格式化成年月
            if (filterStr.contains(startPeroidStr)) {
                Date startPeroid = filterInfo.getDate("startperiod");
                filterStr = startPeroidStr + " : " + format.format(startPeroid);
            } else if (filterStr.contains(endPeroidStr)) {
                Date startPeroid = filterInfo.getDate("endperiod");
                filterStr = endPeroidStr + " : " + format.format(startPeroid);
            } else if (filterStr.contains(calPeroidStr)) {
                isCount = true;
            }
            // Once the period label is seen, every later entry counts, not only period entries;
            // for entries [org, period a, b, c, d] the fourth counted entry trims the last "; ",
            // appends " ... " and stops, giving "org; period a; b; c ... ".
            if (isCount && ++calPeroidCount > 3) {
                formatStringBuilder = formatStringBuilder.delete(formatStringBuilder.lastIndexOf("; "),
                        formatStringBuilder.length()).append(" ... ");
                break;
            }
            // Without truncation every entry, including the last, ends with "; ".
            formatStringBuilder = formatStringBuilder.append(filterStr).append("; ");
        }
        evt.setFormatedFilterString(formatStringBuilder.toString());
    }

    protected void originaBeforeQuery(ReportQueryParam queryParam) {
        // 获取显示设置
        Map<String, Object> displaySetMap = SalaryRptService.getDisplaySetting(this.getView(),
                getSalaryRptTypeEnum().getCode());
        // 增加合计设置
        addTotalSet(queryParam, displaySetMap);

        // 增加显示设置
        addDisplaySet(queryParam, displaySetMap);
    }

    /**
     * Validation for every openway other than "1"; subclasses decide what is required and whether
     * the query runs.
     */
    protected abstract boolean citeVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam);

    /**
     * 各报表特有的显示设置<br/>
     */
    protected void addDisplaySet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // 默认无特有的显示设置
    }

    protected boolean originalVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam) {
        // Checks run in a fixed order of organization, period mode, mode-specific fields, currency
        // and display scheme; the first failure shows a tip and returns false.
        FilterInfo filterInfo = queryParam.getFilter();
        if (SWCStringUtils.isEmpty(filterInfo.getString("org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择算发薪管理组织。", "SalarySumFormRpt_1", "swc-hsas-formplugin"));

            return false;
        }
            
        String period = filterInfo.getString("period");
        if (SWCStringUtils.isEmpty(period)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择薪资期间。", "SalarySumFormRpt_35", "swc-hsas-formplugin"));
            return false;
        }
        switch (period) {
            case "A":
                Date belongStartDate = filterInfo.getDate("belongstartdate");
                Date belongEndDate = filterInfo.getDate("belongenddate");
                // Mode A needs both dates; equal start and end dates pass because only a strictly
                // earlier end date is rejected.
                if (belongStartDate == null || belongEndDate == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("薪资起始日期和薪资截止日期不能为空。", "SalarySumFormRpt_27",
                                    "swc-hsas-formplugin"));

                    return false;
                }
                if(belongEndDate.before(belongStartDate)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("薪资截止日期不能早于薪资起始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin"));

                    return false;
                }
                break;
            case "B":
                Date starPeriod = filterInfo.getDate("startperiod");
                Date endPeriod = filterInfo.getDate("endperiod");
                if (starPeriod == null || endPeriod == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资起始年月和薪资截止年月不能为空。", "SalarySumFormRpt_2",
                            "swc-hsas-formplugin"));
                    return false;
                } else {
                    // Mode B normalises both ends with getMonthFirstDay before comparing, so the
                    // check works on month values rather than the raw dates.
                    endPeriod = getMonthFirstDay(endPeriod, 0);
                    starPeriod = getMonthFirstDay(starPeriod, 0);
                    if (endPeriod.before(starPeriod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。", "SalarySumFormRpt_3",
                                "swc-hsas-formplugin"));
                        return false;
                    }
                }
                break;
            case "C":
                String periodType = filterInfo.getString("periodtype");
                String calPeriod = filterInfo.getString("calperiod");
                // Mode C needs both the period type and the period; a period value other than A, B
                // or C skips the range checks.
                if (SWCStringUtils.isEmpty(periodType) || SWCStringUtils.isEmpty(calPeriod)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("期间类型和期间不能为空。", "SalarySumFormRpt_32", "swc-hsas-formplugin"));
                    return false;
                }
                break;
            default:
                break;
        }
        
        // A currency id of 0 is treated as no currency chosen.
        if (filterInfo.getLong("calcurrency") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算币别。", "SalarySumFormRpt_4", "swc-hsas-formplugin"));
            return false;
        }

        if (SWCStringUtils.isEmpty(filterInfo.getString("displayscheme"))) {
            // An empty scheme is also cleared on the model and the control redrawn, so the field
            // is shown as empty.
            this.getView().getModel().setValue("displayscheme", null);
            this.getView().updateView("displayscheme");
            this.getView().showTipNotification(ResManager.loadKDString("请选择显示方案。", "SalarySumFormRpt_5", "swc-hsas-formplugin"));
            return false;
        } 
        if (!Objects.isNull(filterInfo.getDynamicObject("displayscheme"))) {
            DynamicObject schemeObj = filterInfo.getDynamicObject("displayscheme");
            // The scheme is reloaded by id; a null result means it no longer exists, so the field
            // is cleared and the query blocked.
            DynamicObject rptDisplaySchemeObj = SalaryRptService.queryRptDisplaySchemeObj(schemeObj.getLong("id"));
            if (rptDisplaySchemeObj == null) {
                this.getView().getModel().setValue("displayscheme", null);
                this.getView().updateView("displayscheme");
                this.getView().showTipNotification(
                        ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin"));
                return false;
            }
        }
        // These items are added only after every check passes, so the query side receives the open
        // mode together with the show-zero and show-null flags.
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        // 添加临时字段：是否显示0和空值标识 用于报表过滤0及空值
        filterInfo.addFilterItem("isshowzero", Boolean.TRUE);
        filterInfo.addFilterItem("isshownull", Boolean.TRUE);
        return true;
    }

    private boolean compareDate(String changedKey, Date startDate, Date endDate) {
        // Only warns, naming the field the user just changed; the changed value stays in the
        // model.
        if (endDate.before(startDate)) {
            switch (changedKey) {
                case "belongstartdate":
                    this.getView().showTipNotification(
                            ResManager.loadKDString("薪资起始日期不能晚于薪资截止日期。", "SalarySumFormRpt_29", "swc-hsas-formplugin"));
                    break;
                case "belongenddate":
                    this.getView().showTipNotification(
                            ResManager.loadKDString("薪资截止日期不能早于薪资起始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin"));
                    break;
                case "startperiod":
                    this.getView().showTipNotification(
                            ResManager.loadKDString("薪资起始年月不能晚于薪资截止年月。", "SalarySumFormRpt_9", "swc-hsas-formplugin"));
                    break;
                case "endperiod":
                    this.getView().showTipNotification(
                            ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。", "SalarySumFormRpt_3", "swc-hsas-formplugin"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * 设置日期是否可见
     * 
     * @param value 薪资期间方式
     */
    protected void setDateIsVisible(String value) {
        // Null hides all six controls; each mode passes its own pair as resetControl's first array
        // and the other four as its second, and an unknown value leaves the controls as they are.
        if (null == value) {
            this.resetControl(new String[] {},
                    new String[] {"belongstartdate", "belongenddate",
                            "startperiod", "endperiod",
                            "periodtype", "calperiod"});
            return;
        }
        switch (value) {
            case "A":
                this.resetControl(
                        new String[] {"belongstartdate", "belongenddate"},
                        new String[] {"startperiod", "endperiod",
                                "periodtype", "calperiod"});
                break;
            case "B":
                this.resetControl(new String[] {"startperiod", "endperiod"},
                        new String[] {"belongstartdate", "belongenddate",
                                "periodtype", "calperiod"});
                break;
            case "C":
                this.resetControl(new String[] {"periodtype", "calperiod"},
                        new String[] {"belongstartdate", "belongenddate",
                                "startperiod", "endperiod"});
                break;
            default:
                break;
        }
    }
}
