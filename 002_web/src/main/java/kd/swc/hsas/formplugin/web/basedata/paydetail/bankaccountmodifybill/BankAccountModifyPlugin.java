/*
 * Edit-form plugin for a bill that changes the bank card used by payroll calculation records: each
 * row of "entryentity" links a payroll record, its salary file version, calculation task and
 * original card to a replacement card. Operations open pop-up lists whose results return through
 * closedCallBack: added payroll records are re-queried by id and batch-inserted as new rows, while
 * a card picked for the current row is stored as that row's replacement. Before the card list
 * opens, the row's original card details are cached in the page cache per payroll record and
 * passed along. After data binding, workflow buttons are shown or hidden and every row is labelled
 * with before/after captions.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankaccountmodifybill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 变更银行账号bill界面插件
 */
public class BankAccountModifyPlugin extends SWCDataBaseEdit implements BankAccountModifyConstants {

    /**
     * 打开人员银行账号 操作
     */
    private static final String OPEN_BANKCARD = "openbankcard";

    /**
     * 添加薪酬核算记录 操作
     */
    private static final String ADD_PAYDETAIL = "addpaydetail";

    /**
     * 打开薪酬核算列表 操作
     */
    private static final String OPEN_PAYDETAIL = "openpaydetail";

    /**
     * 数据绑定前处理事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The tab title is refreshed from the "billno" field after the parent's own pre-binding
        // work.
        super.beforeBindData(e);
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
    }

    /**
     * 数据绑定后处理事件
     */
    @Override
    public void afterBindData(EventObject event) {
        // Labels are written after the parent binds data, so they land on the loaded rows rather
        // than being overwritten by binding.
        super.afterBindData(event);
        // 设置工作流单据处理操作按钮
        setWorkflowVisible();
        // 设置变更分录的更正前/更正后标识
        setEntModifyTypeData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is taken to be a FormOperate; its key decides which branch below runs.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 保存/提交前将业务标识带入操作参数
        switch (operateKey) {
            case "save":
            case "submit":
                // The "businessKey" custom parameter, possibly null when the form was opened
                // without it, is copied into the operation option as "bizKey" for the save/submit
                // operation to read.
                String bizKey = (String) getView().getFormShowParameter().getCustomParam("businessKey");
                operate.getOption().setVariableValue("bizKey", bizKey);
                break;
            case OPEN_BANKCARD:
                this.openPersonBankCard();
                break;
            case "unsubmit":
                // Unsubmit is cancelled only while billstatus equals "G"; any other status lets it
                // proceed.
                boolean isG = this.checkBillStatus();
                args.setCancel(isG);
                break;
            case ADD_PAYDETAIL:
                // The multi-select payroll list opens now, but rows are only added later in
                // setRowValue after the user closes it; the view is switched to edit so the new
                // rows can be changed.
                this.openPayDetailF7();
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
                break;
            case OPEN_PAYDETAIL:
                // Without view permission on "hsas_paydetail" under app "/UHMBBGZQ65X" the
                // operation is cancelled and no list opens.
                boolean permFlag = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_paydetail");
                if(permFlag){
                    this.openPayDetail();
                }else{
                    args.setCancel(true);
                }
                break;
            case "modify":
                // Switching to edit status and refreshing makes the form fields editable again.
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // 提交成功后，设置按钮状态
        switch (operateKey) {
            case "submit":
                // Only a successful submit re-enables the "unsubmitpay" button and keeps the form
                // in edit status.
                boolean opResult = e.getOperationResult().isSuccess();
                if (opResult) {
                    this.getView().setStatus(OperationStatus.EDIT);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmitpay"});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 弹框返回
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Each case key matches the action id given to the CloseCallBack in openPayDetailF7 and
        // openPersonBankCard, routing the returned selection to the matching handler.
        switch (actionId) {
            case "hsas_paydetail":
                // 打开列表，选中数据后触发
                this.setRowValue(closedCallBackEvent);
                break;
            case "hsas_perbankcardadd":
                // 打开银行信息，选中数据后触发
                this.setModifyBankAcctRowValue(closedCallBackEvent);
            default:
                break;
        }
    }

    /**
     * 打开银行信息列表
     */
    private void openPersonBankCard() {
        // The card list is built for whichever entry row is current; every value passed to it
        // comes from that row.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int acctmodifyway = dataEntity.getInt("acctmodifyway");
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject entry = collection.get(currentRowIndex);
        // Person and employee ids are read through the row's salary file version.
        Long personId = entry.getLong("salaryfilehis.person.id");
        Long employeeId = entry.getLong("salaryfilehis.employee.id");
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_perbankcardadd", false);
        // The returned map already holds "paydetail" and the cached "first" JSON; the lines below
        // add person, employee, the bill-level change mode and the source entity number.
        Map<String, Object> map = cacheFirstBankInfoForCurrRow(currentRowIndex);
        map.put("person.id", personId);
        map.put("employee.id", employeeId);
        map.put("acctmodifyway", acctmodifyway);
        // 标识来源单据
        map.put("parententitynumber", "hsas_acctmodifybill");
        showParameter.setCustomParams(map);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_perbankcardadd"));
        // Filters already on the list parameter are kept and this one is ANDed in: only the
        // employee's current, non-deleted card versions are listed.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter = new QFilter("employee.id", "=", employeeId);
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        qFilter.and(new QFilter("isdelete", "=", "0"));
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * 打开薪酬核算记录列表
     */
    private void openPayDetail() {
        // A set is used so a record id appearing both as an original and a modified payroll record
        // is sent only once.
        Set<Long> payDetailIds = new HashSet<>(16);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // The range runs from the earliest payroll date (at the latest the current time) to the
        // latest one.
        Date beginDate = new Date();
        // Time zero as the starting maximum means the first payroll date is always after it and
        // replaces it; with an empty entry the range stays from now back to time zero.
        Date endDate = new Date(0L);
        Map<String, Date> payrollDateMap = new HashMap<>(16);
        for (DynamicObject entry : collection) {
            DynamicObject payDetail = entry.getDynamicObject("paydetail");
            Long id = payDetail.getLong("id");
            payDetailIds.add(id);
            // Both the original and the modified payroll record of every row are included in the
            // ids handed to the list.
            payDetailIds.add(entry.getLong("modifypaydetail.id"));
            Date payrollDate = payDetail.getDate("payrolldate");
            // Example: rows dated D1 and D2 with D1 before D2, both before now, end with beginDate
            // D1 and endDate D2.
            if (payrollDate.before(beginDate)) {
                beginDate = payrollDate;
            }
            if (payrollDate.after(endDate)) {
                endDate = payrollDate;
            }
        }
        payrollDateMap.put("beginDate", beginDate);
        payrollDateMap.put("endDate", endDate);
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_paydetail");
        // The payroll list opens in a new main tab with the collected ids and date range as custom
        // parameters; nothing returns to this form, so no close callback is set.
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultIds", payDetailIds);
        show.setCustomParam("defaultDateMap", payrollDateMap);
        this.getView().showForm(show);
    }

    /**
     * 薪酬核算列表选中数据后处理事件
     *
     * @param event 关闭回调事件
     */
    private void setRowValue(ClosedCallBackEvent event) {
        // A cancelled or empty selection leaves the entry untouched.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // The selected rows carry only primary keys, so the fields needed for the new rows are
        // read from the database first.
        DynamicObject[] payDetails = queryDataForEnt(selectedRows.getPrimaryKeyValues());
        addDetailToEnt(payDetails);
    }

    /**
     * 银行信息列表选中数据后，将其版本设置到当前分录的变更后银行卡字段上
     *
     * @param event 关闭回调事件
     */
    private void setModifyBankAcctRowValue(ClosedCallBackEvent event) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // Only the first selected row is used; the rest, if any, are ignored.
        ListSelectedRow selectedRow = selectedRows.get(0);
        if (selectedRow == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
        // The stored value is the card's "sourcevid", not the id of the selected version row.
        DynamicObject bankInfo = helper.queryOne("id,sourcevid", selectedRow.getPrimaryKeyValue());
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Setting the value inside beginInit/endInit writes it without the usual field-change
        // handling; setValue without a row index targets the entry's current row, so only that row
        // is refreshed afterwards.
        this.getModel().beginInit();
        this.getModel().setValue("modifyperbankcard", bankInfo.getLong("sourcevid"));
        this.getModel().endInit();
        this.getView().updateView("entryentity", currentRowIndex);
    }

    /**
     * 查询所选薪酬核算记录的数据
     *
     * @param primaryKeyValues ID
     * @return DynamicObject[]
     */
    private DynamicObject[] queryDataForEnt(Object[] primaryKeyValues) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // "caltask" is fetched as a reference so addDetailToEnt can read "caltask.id" from it.
        String selectFields = "id,salaryfilehis.id,caltask,perbankcard.id";
        QFilter[] filters = {new QFilter("id", "in", primaryKeyValues)};
        return helper.query(selectFields, filters);
    }

    /**
     *
     * 新增行并设置所选字段内容
     *
     * @param payDetails 薪酬核算记录
     */
    private void addDetailToEnt(DynamicObject[] payDetails) {
        IDataModel dataModel = this.getModel();
        // The cast is needed because batchCreateNewEntryRow is called on AbstractFormDataModel,
        // not on IDataModel.
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vsData = new TableValueSetter();
        // The field order set here must match the value order in each addRow array: paydetail,
        // salaryfilehis, caltask, perbankcard.
        initTableValueSetter(vsData);
        for (DynamicObject detail : payDetails) {
            vsData.addRow(new Object[]{detail.getLong("id"),
                    detail.getLong("salaryfilehis.id"), detail.getLong("caltask.id"), detail.getLong("perbankcard.id")});
        }
        // All rows are created in one batch in init mode, then the whole entry grid is refreshed
        // once.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 初始化vsData的字段名称
     *
     * @param vsData 分录批量赋值对象
     */
    private void initTableValueSetter(TableValueSetter vsData) {
        vsData.addField("paydetail");
        vsData.addField("salaryfilehis");
        vsData.addField("caltask");
        vsData.addField("perbankcard");
    }

    /**
     * 判断单据状态是否为G
     *
     * @return boolean
     */
    private boolean checkBillStatus() {
        // The raw billstatus value is compared with "G"; a null value yields false.
        return "G".equals(this.getModel().getValue("billstatus"));
    }

    /**
     * 如果是工作流节点处理，拉起工作流单据处理操作按钮
     */
    private void setWorkflowVisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String curNode = (String) formShowParameter.getCustomParam("CURNODE");
        // At workflow node "AuditTask5" the operation column is shown and the title panel hidden;
        // at any other node the operation column is hidden and the title panel is left as it is.
        if ("AuditTask5".equals(curNode)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"operationcolumnap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"titlepanelflex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        }
    }

    /**
     * 为每条变更分录设置更正前/更正后标识
     *
     */
    private void setEntModifyTypeData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Captions are loaded from the resource bundle for every row, so an empty entry gets none.
        for (int index = 0; index < entryEntity.size(); index++) {
            this.getModel().setValue("beforemodify",
                    ResManager.loadKDString("更正前", "BankAccountModifyPlugin_0", "swc-hsas-formplugin", new Object[0]), index);
            this.getModel().setValue("aftermodify",
                    ResManager.loadKDString("更正后", "BankAccountModifyPlugin_1", "swc-hsas-formplugin", new Object[0]), index);
        }
        this.getView().updateView("entryentity");
        // Clearing the changed flag keeps these display-only captions from marking the bill as
        // modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 打开薪酬核算f7
     */
    private void openPayDetailF7() {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Ids of payroll records already in the entry are collected so the "not in" filter below
        // excludes them from the list.
        List<Long> ids = dynamicObjectCollection.stream().map(d ->
                d.getLong("paydetail.id")
        ).collect(Collectors.toList());
        ListShowParameter para = ShowFormHelper.createShowListForm("hsas_paydetail", true);
        QFilter filter = new QFilter("id", "not in", ids);
        // 只返回需要银行卡信息 的核算记录
        filter.and(new QFilter("ismustbankcard", "=", Boolean.TRUE));
        // 只返回 未支付 的核算记录
        filter.and(new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()));
        // 只返回 未生成代发薪 的核算记录
        filter.and(new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode()));
        // 只返回 报盘状态在允许范围内 的核算记录
        filter.and(new QFilter("bankofferstatus", "in", BankOfferEnum.getBankOfferArray()));
        // 不返回 已废弃的核算记录
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        // 只返回 已解除暂缓或未设置暂缓状态 的核算记录
        QFilter onHoldFilter = new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        // Records count as not on hold when onholdstatus is the release code or a single space.
        onHoldFilter.or(new QFilter("onholdstatus", "=", " "));
        filter.and(onHoldFilter);
        // 只返回 未关联变更单、关联本单或所关联变更单状态为E 的核算记录
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "in", Arrays.asList(0L, this.getModel().getDataEntity().getLong("id")));
        // A record linked to some other change bill passes only when that bill's status is "E".
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        filter.and(modifyBillFilter);

        // 按数据权限过滤，无权限规则时不返回数据
        long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        String appId = "/UHMBBGZQ65X";
        String entityNum = "hsas_paydetail";
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, entityNum, permItemId);
        if (qFilterList == null) {
            // With no rule list at all, a condition that never holds is added, so the list shows
            // no rows; otherwise every rule is ANDed in.
            filter.and(new QFilter("1", "!=", 1));
        } else {
            for (QFilter qFilter : qFilterList) {
                filter.and(qFilter);
            }
        }
        // The combined filter replaces any list filter; the callback id "hsas_paydetail" routes
        // the user's selection to setRowValue.
        para.getListFilterParameter().setFilter(filter);
        para.setCloseCallBack(new CloseCallBack(this, "hsas_paydetail"));
        this.getView().showForm(para);
    }

    /**
     * 将当前行的原银行信息(first)保存在缓存中，并作为打开参数返回
     * @param currentRowIndex 当前分录行号
     * @return customParams
     */
    private Map<String, Object> cacheFirstBankInfoForCurrRow(int currentRowIndex) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        IPageCache pageCache = this.getView().getPageCache();
        // The current row index is stored in the page cache under the list's form id as a string,
        // for example row 2 as "2".
        pageCache.put("hsas_perbankcardadd", currentRowIndex + "");
        // 获取当前行上核算记录id，并将其传递给银行信息列表
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        // The cache key joins "first" with the payroll record id, so payroll record 1001 uses key
        // "first1001".
        long payDetailId = entryRowEntity.getLong("paydetail.id");
        customParams.put("paydetail", payDetailId);
        String firstCacheMark = "first" + payDetailId;

        // 从缓存中获取此分录上银行信息
        String firstBankInfo = pageCache.get(firstCacheMark);
        // Once cached, the same string is reused on every later opening for that payroll record
        // within the page, whatever happens to the row meanwhile.
        if (firstBankInfo != null) {
            customParams.put("first", firstBankInfo);
            return customParams;
        }
        // On first opening, the row's original card fields (receiver name, account relation, card
        // number, deposit bank and card id) are serialised to JSON, cached and passed as "first".
        JSONObject bankInfoJson = new JSONObject();
        bankInfoJson.put("receivername", entryRowEntity.getString("perbankcard.username"));
        bankInfoJson.put("payrollacrel", entryRowEntity.get("perbankcard.accountrelation.id"));
        bankInfoJson.put("bankaccount", entryRowEntity.getString("perbankcard.bankcardnum"));
        bankInfoJson.put("bebank", entryRowEntity.get("perbankcard.bankdeposit.id"));
        bankInfoJson.put("perbankcard", entryRowEntity.get("perbankcard.id"));
        firstBankInfo = bankInfoJson.toJSONString();
        pageCache.put(firstCacheMark, firstBankInfo);
        customParams.put("first", firstBankInfo);
        return customParams;
    }
}
