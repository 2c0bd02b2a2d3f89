/*
 * Drives a list page of accumulator results. The query fields (person text, accumulators, start
 * and end dates) are checked on the query button and then turned into QFilters in setFilter on
 * each refresh. Precision scales loaded before binding are used while packaging rows to format the
 * result value column by currency or accumulator precision. The modify operation and row
 * hyperlinks open a detail form in a new tab, passing the row id and a page type. F7 lookups on
 * the accumulator query field are narrowed by permitted orgs, a data rule, and audited-and-enabled
 * status.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 累积器结果记录列表页面插件
 *
 */
public class AccResultListViewPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    protected final static Log logger = LogFactory.getLog(AccResultListViewPlugin.class);

    /**
     * Form id of the detail page that openAccResultDetailPage shows for both view and modify.
     */
    private static final String ACC_RESULT_DETAIL_PAGE = "hsas_accresultdetailinfo";

    //查询
    private static final String QUERY_BTN = "query";
    //重置
    private static final String RESET_BTN = "reset";
    //人员
    private static final String PERSON_FIELD = "personfield";
    //累积器
    private static final String ACC = "queryacc";
    //开始日期
    private static final String START_DATE = "querystartdate";
    //结束日期
    private static final String END_DATE = "queryenddate";

    /**
     * Toolbar item keys hidden in afterBindData.
     */
    private static final String[] HIDE_BTN = {"tblreturn", "baritemap2", "tblexport", "tbldel"};

    //初始化数据精度
    private Map<Long, Integer> scaleMap = new HashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        // Query and reset clicks reach click(), which dispatches on the control key.
        this.addClickListeners(new String [] {QUERY_BTN,RESET_BTN});
        // The control fetched is the accumulator query field (ACC), and its F7 lookups are routed
        // to beforeF7Select through this listener.
        BasedataEdit startDateItem = (BasedataEdit) this.getView().getControl(ACC);
        startDateItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 初始化数据精度
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // An empty filter array queries every precision record, reading only id and scale.
        DynamicObject[] allDataPrecisionArray = helper.query("id,scale", new QFilter[] {});

        // A new map is filled and then swapped into the field, so getDecimalScale sees each
        // precision id keyed to its scale; if an id repeated, the last scale read would win.
        Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
        for (DynamicObject precisionObj : allDataPrecisionArray) {
            scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
        }
        this.scaleMap = scaleMap;

    }

    /**
     * Runs after each data bind, hiding the HIDE_BTN items and the import button.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 列表页面隐藏按钮
        this.getView().setVisible(Boolean.FALSE, HIDE_BTN);

        // 导入按钮
        this.getView().setVisible(Boolean.FALSE, new String[] { "importflex" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        // Keys other than query and reset fall through with no action beyond the superclass click.
        switch (clickedKey) {
            case QUERY_BTN: {
                this.queryClickEvent();
                break;
            }
            case RESET_BTN: {
                this.resetClickEvent();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();

        // Only the donothing_modify operation is intercepted; doModifyCheck shows its own tip and
        // cancels the operation when the selection is not exactly one row.
        if (SWCStringUtils.equals("donothing_modify", optKey)) {
            boolean isOpenPage = this.doModifyCheck(args);
            if (isOpenPage) {
                IListView listView = (IListView) this.getView();
                // The current row info is checked separately, since the selection count alone does
                // not give the row whose id is needed.
                ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
                // 在没有选择数据的情况下，取消操作
                if (selectRow == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择一条数据进行修改", "AccResultListViewPlugin_2",
                                            "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The row's primary key is cast to Long and the detail page opens in modify mode;
                // the operation itself is not cancelled on this path.
                Long selectId = (Long) selectRow.getPrimaryKeyValue();

                this.openAccResultDetailPage(selectId, "modify");
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Only the accumulator query field gets extra F7 filters; other F7 fields open unchanged.
        String fieldKey = arg.getProperty().getName();
        // ACC 过滤条件
        if (SWCStringUtils.equals(fieldKey, ACC)) {
            this.accFilter(arg);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the resultvalue column gets custom formatting; setGridScaleField ignores cells of
        // other columns.
        this.setGridScaleField(e, "resultvalue");
    }

    /**
     * 按精度格式化金额列显示值
     */
    private void setGridScaleField(PackageDataEvent e, String decimalFldKey) {
        // packageData fires per cell, and the ColumnDesc source tells which column is being
        // packaged.
        if (((ColumnDesc) e.getSource()).getFieldKey().equals(decimalFldKey)) {
            BigDecimal decimal = e.getRowData().getBigDecimal(decimalFldKey);
            // Null and zero values keep the grid's default display, so no format string is built
            // for them.
            if (decimal == null || decimal.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            // 币别
            DynamicObject currencyObj = e.getRowData().getDynamicObject("currency");
            DynamicObject accObj = e.getRowData().getDynamicObject("acc");

            // Scale comes from the row's currency first, then from the accumulator's data
            // precision, else 2.
            int scale = this.getDecimalScale(currencyObj, accObj, this.scaleMap);
            String formatValue = this.getScaleFormatValue(decimal, scale);
            e.setFormatValue(formatValue);
        }
    }

    /**
     * 通过币别或累积器获取精度
     *
     * @return 精度，默认2
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj, Map<Long, Integer> scaleMap) {

        // A non-empty currency wins, and its amtprecision is returned even if the accumulator also
        // has a precision.
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            int amtprecision = currencyObj.getInt("amtprecision");
            return amtprecision;
        } else if (!SWCObjectUtils.isEmpty(accObj)) {
            DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
            if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                // Falls back to 2 when the accumulator's precision id is missing from the map
                // loaded in beforeBindData.
                int scale = 2;
                long dataPrecisionId = dataPrecisionObj.getLong("id");
                if (scaleMap.get(dataPrecisionId) != null) {
                    scale = scaleMap.get(dataPrecisionId);
                }
                return scale;
            }
        }
        // Reached when neither currency nor accumulator is set, or when the accumulator has no
        // data precision.
        return 2;

    }

    /**
     * 设置数据精度
     *
     * @param value
     * @param scale 精度
     * @return String
     */
    private String getScaleFormatValue(BigDecimal value, int scale) {
        // Builds a DecimalFormat pattern: for 1234.5 with scale 2 the pattern is "#,###.00",
        // giving "1,234.50". For 0.5 the integer part switches to "#,##0", giving "0.50" instead
        // of ".50". With scale 0 no decimal point is added, and DecimalFormat rounds half-even, so
        // 2.5 shows as "2".
        StringBuilder format = new StringBuilder("#,###");
        if (value.compareTo(BigDecimal.ZERO) > 0 && value.compareTo(BigDecimal.ONE) < 0) {
            format = new StringBuilder("#,##0");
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
     * 累积器过滤
     *
     * @param arg
     *            beforeF7SelectEvent
     */
    private void accFilter(BeforeF7SelectEvent arg) {
        // Asks the permission service which orgs the current user may access for the
        // hsas_accresult entity, passing the literal arguments as given.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                "29", "/UHMBBGZQ65X",
                "hsas_accresult",
                "47150e89000000ac");
        List<QFilter> qFilters = new ArrayList<>(10);
        logger.info("start query accFilter");
        // 用户是否有累积器结果表有全部组织的权限
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter qFilter = new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs());
            logger.info("query org accFilter is:" + hasPermOrgResult.getHasPermOrgs());
            qFilters.add(qFilter);
        }
        // 用户是否有累积器结果表数据权限（基础资料）
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                "/UHMBBGZQ65X", "hsas_accresult", "acc");
        // A null data rule adds no restriction.
        if (dataFilter != null) {
            qFilters.add(dataFilter);
        }
        // 已审核且可用的累积器数据
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        qFilters.add(filter);
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        // The collected filters are installed on the F7 list's filter parameter before the lookup
        // opens.
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * Sets the default order when list columns are created; setFilter also sets its own order on
     * each filter event while person text is present.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 设置排序
        this.setDataListOrder();
    }

    /***
     * 设置列表排序
     */
    private void setDataListOrder() {
        // 设置默认列表排序字段
        StringBuilder sb = new StringBuilder();
        // 员工
        sb.append("employee.person.number asc,");
        // Within one employee, rows are ordered by salary file number, then accumulator number,
        // then newest start date.
        sb.append("salaryfile.number asc,");
        // 累积器
        sb.append("acc.number asc,");
        // 开始日期
        sb.append("startdate desc");

        BillList billList = (BillList) this.getControl("billlistap");
        billList.setOrderBy(sb.toString());
    }

    /**
     * 查询点击事件触发方法
     *
     */
    private void queryClickEvent() {
        // 校验人员字段
        String personField = (String) this.getModel().getValue(PERSON_FIELD);
        // Person text is required; without it the refresh is skipped, and setFilter would add only
        // an acc.id = 0 filter.
        if (SWCStringUtils.isEmpty(personField)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择人员", "AccResultListViewPlugin_0", "swc-hsas-formplugin",
                            new Object[0]));
            return;
        }

        // 校验日期
        if (!this.checkQueryDate()) {
            // Date errors are already shown, and the end date cleared, by checkQueryDate.
            return;
        }

        // 刷新列表
        this.getView().invokeOperation("refresh");
    }

    /**
     * 校验日期
     * @return true 合法
     */
    private boolean checkQueryDate() {
        Date startDate = (Date) this.getModel().getValue(START_DATE);
        Date endDate = (Date) this.getModel().getValue(END_DATE);
        // 如果开始日期不为空，且结束日期小于开始日期
        if (startDate != null && endDate != null && startDate.getTime() > endDate.getTime()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("开始日期不能大于结束日期", "AccResultListViewPlugin_4", "swc-hsas-formplugin",
                            new Object[0]));
            // Only the end date is cleared, so the start date stays and the user re-enters the
            // end.
            this.getModel().setValue("queryenddate", null);
            return false;
        }
        return true;
    }

    /**
     * 重置点击事件触发方法
     */
    private void resetClickEvent() {
        this.getModel().setValue(PERSON_FIELD, null);
        this.getModel().setValue(ACC, null);
        // Person and accumulator are cleared unconditionally, dates only when set, and the refresh
        // then runs setFilter with empty person text.
        if (this.getModel().getValue(START_DATE) != null) {
            this.getModel().setValue(START_DATE, null);
        }
        if (this.getModel().getValue(END_DATE) != null) {
            this.getModel().setValue(END_DATE, null);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 检查修改
     *
     * @param args
     *            BeforeDoOperationEventArgs
     * @return true 允许修改
     */
    private boolean doModifyCheck(BeforeDoOperationEventArgs args) {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectColl = listView.getSelectedRows();
        // A null selection is handled like a bad selection: tip, cancel, and false so
        // beforeDoOperation opens nothing.
        if (selectColl == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据进行修改", "AccResultListViewPlugin_2", "swc-hsas-formplugin",
                            new Object[0]));
            args.setCancel(true);
            return false;
        }
        // 判断是否只选择了一条数据
        int size = selectColl.size();
        // Both zero rows and several rows are rejected with the "only one row" tip.
        if (size != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据进行修改", "AccResultListViewPlugin_3", "swc-hsas-formplugin",
                            new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs on every list refresh, including those invoked by the query and reset buttons.
        String personField = (String) this.getModel().getValue(PERSON_FIELD);
        if (SWCStringUtils.isNotEmpty(personField)) {
            // Person text is split on semicolons, each part trimmed and wrapped in %: "A001;B002"
            // gives number or name like "%A001%", or number or name like "%B002%", all joined by
            // OR.
            String[] personFieldArray = personField.split(";");
            QFilter personfilter = null;
            for (String searchStr : personFieldArray) {
                searchStr = searchStr.trim();
                searchStr = "%" + searchStr + "%";
                if (personfilter == null) {
                    personfilter = new QFilter("employee.person.number", "like", searchStr);
                    personfilter.or("employee.person.name", "like", searchStr);
                } else {
                    personfilter.or("employee.person.number", "like", searchStr);
                    personfilter.or("employee.person.name", "like", searchStr);
                }
            }
            if (personfilter != null) {
                e.getQFilters().add(personfilter);
            }
            // 获取累积器过滤条件
            DynamicObjectCollection accColl = this.getModel().getDataEntity()
                    .getDynamicObjectCollection(ACC);
            // The accumulator field is a multi-select basedata collection, with each row holding
            // the chosen object under fbasedataid; null rows are skipped and the remaining ids are
            // ORed.
            if (accColl != null && accColl.size() > 0) {
                QFilter qFilter = null;
                for (DynamicObject accObj : accColl) {
                    DynamicObject dataObj = (DynamicObject) accObj.get("fbasedataid");
                    if (dataObj == null) {
                        continue;
                    }
                    if (qFilter == null) {
                        qFilter = new QFilter("acc.id", "=", dataObj.get("id"));
                        continue;
                    }
                    qFilter.or("acc.id", "=", dataObj.get("id"));
                }
                if (qFilter != null) {
                    e.getQFilters().add(qFilter);
                }
            }

            // 时间过滤条件
            QFilter dateFilter1 = null;
            //开始日期
            Date startDate = (Date) this.getModel().getValue(START_DATE);
            //结束日期
            Date endDate = (Date) this.getModel().getValue(END_DATE);
            // With both dates set, end E is moved to E+1 day so "<" covers all of day E. A record
            // matches if its start falls in range, its end falls in range, or it spans the whole
            // range from start to E+1.
            if (startDate != null && endDate != null) {
                //偏移一天，用于等值计算
                endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
                //开始日期在时间区间内
                dateFilter1 = new QFilter("startdate", ">=", startDate);
                dateFilter1.and("startdate", "<", endDate);
                //结束日期在时间区间内
                QFilter dateFilter2 = new QFilter("enddate", ">=", startDate);
                dateFilter2.and("enddate", "<", endDate);
                //记录区间覆盖整个时间区间
                QFilter dateFilter3 = new QFilter("startdate", "<=", startDate);
                dateFilter3.and("enddate", ">=", endDate);

                // Joins the three overlap cases with OR into one filter.
                dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
            } else if (startDate != null && endDate == null) {
                // With only a start date, a record matches if it ends on or after that start.
                dateFilter1 = new QFilter("enddate", ">=", startDate);
            } else if (startDate == null && endDate != null) {
                //偏移一天，用于等值计算
                endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
                // With only an end date, a record matches if it starts before the day after that
                // end.
                dateFilter1 = new QFilter("startdate", "<", endDate);
            }
            // With no dates set, no date filter is added.
            if (dateFilter1 != null) {
                e.getQFilters().add(dateFilter1);
            }

            // 设置排序
            e.setOrderBy("employee.person.number asc,acc.number asc,instancenum asc,startdate desc");

        } else {
            // Without person text, only an acc.id = 0 filter is added, and the accumulator and
            // date fields are ignored.
            QFilter qFilter = new QFilter("acc.id", "=", 0);
            e.getQFilters().add(qFilter);
        }

    }

    /**
     * 超链接点击事件
     *
     * @param args
     *            HyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 列表
        if (SWCStringUtils.equals("hsas_accresultlist", this.getView().getEntityId())) {
            // On the hsas_accresultlist entity, the default hyperlink handling is cancelled and
            // the row opens in view mode in the detail form.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            Long selectId = (Long) selectRow.getPrimaryKeyValue();

            // The detail page opens only when the current row has a non-null primary key.
            if (selectId != null) {
                this.openAccResultDetailPage(selectId, "view");
            }
        }
    }

    /**
     * 打开累积器结果详情页
     *
     * @param accResultId
     *            累积器结果id
     * @param pageType
     *            页面类型：查看、修改
     */
    private void openAccResultDetailPage(Long accResultId, String pageType) {
        // The detail form receives accResultId and pageType as custom parameters, with the same
        // form for "view" and "modify".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ACC_RESULT_DETAIL_PAGE);
        showParameter
                .setCaption(ResManager.loadKDString("累加结果", "AccResultListViewPlugin_1", "swc-hsas-formplugin",
                        new Object[0]));
        // Opens as a new tab in the main page rather than as a modal dialog.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("accResultId", accResultId);
        showParameter.setCustomParam("pageType", pageType);
        this.getView().showForm(showParameter);
    }

}
