/*
 * Backs a popup in which the user picks a salary approval bill template for the calculation
 * persons the parent passes in custom params. The OK operation either hands the choice back to the
 * parent or, for preview, saves a bill numbered with a PREVIEW_ prefix and opens it read-only. An
 * extension point may narrow the person set first, and the result is cut back to the persons
 * originally passed. For templates that need pay details, a confirm dialog may interrupt the
 * operation; confirming re-invokes it with a "callBack" option that skips that check. Each user's
 * last confirmed template is stored in a record entity and restored when the form binds.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * Description: 生成审批单时核算对象过滤结果select弹窗
 */
public class CalApproveSelectViewPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CalApproveSelectViewPlugin.class);

    /**
     * Operation keys that also serve as confirm-dialog callback ids, so confirmCallBack can
     * re-invoke the operation it interrupted.
     */
    private static final String BTN_OK = "donothing_ok";
    private static final String PREVIEW = "donothing_preview";
    /**
     * Key of the template base-data field on this form, also used as the template field of the
     * per-user record entity.
     */
    private static final String APPROVEBILLTPL = "approvebilltpl";

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Runs before binding so the restored template, or an empty field, is what the user first
        // sees.
        initData();
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registering here routes the template lookup through beforeF7Select, which limits it to
        // usable templates.
        BasedataEdit netSalaryEdit = (BasedataEdit) getView().getControl(APPROVEBILLTPL);
        netSalaryEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        Map<String, Object> returnData = new HashMap<>(16);
        // When non-empty, the returned data carries the template's current history version id as
        // well.
        String isChangeTpl =
                (String) this.getView().getFormShowParameter().getCustomParam("isChangeTpl");

        // Keys are calculation person ids and values are calculation table ids, both as strings;
        // the map must be present or the key stream throws.
        Map<String, String> calPersonCalTableMap =
                (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("calPersonCalTableMap");
        // Two separate sets are built: the extension may change calPersonIds, while
        // calPersonAllIds stays as the reference for the full selection.
        Set<Long> calPersonIds =
                calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
        Set<Long> calPersonAllIds =
                calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());

        //创建之前,添加扩展点:设置核算人员集合
        CreateApproveBillCalPersonDealEvent event = new CreateApproveBillCalPersonDealEvent();
        event.setCalPersonSet(calPersonIds);
        event.setView(this.getView());
        this.createBillCalPerson(event);
        calPersonIds = event.getCalPersonSet();
        // A null result from the extension becomes an empty set, and retainAll keeps only ids that
        // were passed in, so the extension can remove persons but not add them; {1,2,3} with an
        // extension result of {2,4} leaves {2}.
        calPersonIds = calPersonIds == null ? new HashSet<>(16) : calPersonIds;
        calPersonIds.retainAll(calPersonAllIds);

        DynamicObject approveSelectDy = this.getModel().getDataEntity();
        // Reads 0 when no template is chosen, which both branches treat as "nothing selected".
        long approveBillTplId = approveSelectDy.getLong("approvebilltpl.id");
        String enable = approveSelectDy.getString("approvebilltpl.enable");
        switch (operateKey) {
            case BTN_OK:
                if (approveBillTplId == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择薪资审批单模板。",
                            "CalApproveSelectViewPlugin_1", "swc-hsas-formplugin"));
                    return;
                }
                if ("0".equals(enable)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("模板已被禁用，请重新选择。",
                            "CalApproveSelectViewPlugin_8", "swc-hsas-formplugin"));
                    return;
                }
                // The variable is present only on the re-invoked run after the user confirmed, so
                // the pay-detail prompt appears at most once per click.
                if (!formOperate.getOption().tryGetVariableValue("callBack", new RefObject<>())) {
                    if (isPayDetailFail(calPersonIds, approveSelectDy, operateKey)) {
                        return;
                    }
                }
                this.getView().getParentView().getPageCache().put("invokeOperation", "true");
                // When the extension left the set whole, only isAll=true is returned; otherwise
                // the narrowed ids go back as a JSON array together with the extension's error
                // message.
                boolean isEquals = isCalPersonEquals(calPersonAllIds, calPersonIds);
                returnData.put("isAll", isEquals);
                if (!isEquals) {
                    returnData.put("calPersons", JSON.toJSONString(calPersonIds));
                    returnData.put("errorCustomMsg", event.getErrorCustomMsg());
                }
                // Without isChangeTpl only the template id is returned; with it, both ids are
                // returned only when a current history version exists, and no template id is
                // returned otherwise.
                if (StringUtils.isEmpty(isChangeTpl)) {
                    returnData.put("approveBillTplId", approveBillTplId);
                } else {
                    DynamicObject approveBillTplHisDy = queryApproveBillTplHis(approveBillTplId);
                    if (null != approveBillTplHisDy) {
                        returnData.put("approveBillTplId", approveBillTplId);
                        returnData.put("approveBillTplHisId", approveBillTplHisDy.getLong("id"));
                    }
                }

                // Return data is set before closing because beforeClosed forwards it to the
                // parent; the template is recorded only after all checks passed, so the record
                // always gets a non-zero template id.
                this.getView().setReturnData(returnData);
                this.addOrUpdateSelectApvBillTpl();
                this.getView().close();
                break;
            case PREVIEW:
                // These two constants and the bill entity are passed unchanged to the permission
                // check below.
                final String CREATE = "0VYYHBJP2B9U";
                final String page = "/UHMBBGZQ65X";
                long userId = Long.parseLong(RequestContext.get().getUserId()); // 获取当前用户
                // 判断是否有生成薪资审批单权限
                boolean permFlag =
                        SWCPermissionServiceHelper.hasPerm(userId, page, "hsas_approvebill", CREATE);
                // Preview checks run in this order: permission, template chosen, template enabled,
                // persons left, pay details; OK skips the permission and empty-set checks.
                if (!permFlag) {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(
                            ResManager.loadKDString("薪资审批单",
                                    "CalApproveSelectViewPlugin_11", "swc-hsas-formplugin"),
                            ResManager.loadKDString("生成审批单", "CalApproveSelectViewPlugin_4",
                                    "swc-hsas-formplugin")));
                    return;
                }
                if (approveBillTplId == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择薪资审批单模板。",
                            "CalApproveSelectViewPlugin_1", "swc-hsas-formplugin"));
                    return;
                }
                if ("0".equals(enable)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("模板已被禁用，请重新选择。",
                            "CalApproveSelectViewPlugin_8", "swc-hsas-formplugin"));
                    return;
                }
                // Catches the case where the extension or retainAll removed every person, which
                // would produce a bill with no entries.
                if (calPersonIds.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无符合过滤条件数据。",
                            "CalApproveSelectViewPlugin_10", "swc-hsas-formplugin"));
                    return;
                }
                if (!formOperate.getOption().tryGetVariableValue("callBack", new RefObject<>())) {
                    if (isPayDetailFail(calPersonIds, approveSelectDy, operateKey)) {
                        return;
                    }
                }
                try {
                    // 对选中的核算人员定义预览的审批单据
                    generateApproveBillPreview(calPersonCalTableMap, calPersonIds);
                } catch (Exception exception) {
                    // The operation is cancelled first; a numbering-rule failure is shown as a
                    // notification, and any other exception propagates.
                    args.setCancel(true);
                    String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
                    if (codeRuleInfo != null) {
                        this.getView().showErrorNotification(codeRuleInfo);
                    } else {
                        throw exception;
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The id is the operation key that isPayDetailFail gave the ConfirmCallBackListener.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case BTN_OK:
            case PREVIEW:
                // Only OK or Yes resumes the operation, with "callBack" set so the pay-detail
                // check is bypassed; Cancel leaves the popup open unchanged.
                if (MessageBoxResult.OK.equals(messageBoxResult) || MessageBoxResult.Yes.equals(messageBoxResult)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("callBack", "true");
                    this.getView().invokeOperation(callBackId, operateOption);
                }
            default:
                break;
        }
    }

    /**
     * @Description: 初始化数据
     * @Param: []
     * @Return: void
     **/
    private void initData() {
        // Each user has at most the one record that addOrUpdateSelectApvBillTpl maintains, found
        // by creator.
        Long userId = RequestContext.get().getCurrUserId();
        // 获取审批单选项模板对象
        SWCDataServiceHelper approveBillTplRecordHelper = new SWCDataServiceHelper("hsas_approvetplrecord");
        QFilter filter = new QFilter("creator", "=", userId);
        DynamicObject approveBillTplRecordDy =
                approveBillTplRecordHelper.queryOne("approvebilltpl.id", new QFilter[]{filter});

        if (null != approveBillTplRecordDy) {
            Long pkId = approveBillTplRecordDy.getLong("approvebilltpl.id");
            SWCDataServiceHelper approveBillTplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            // The remembered template is checked against the same usable-template filters as the
            // lookup, so a template that has since been disabled, left unaudited or made unusable
            // for the org is not preselected and the field is cleared.
            List<QFilter> filters = getUsableTplFilters();
            filters.add(new QFilter("id", "=", pkId));
            DynamicObject approveBillTplDy =
                    approveBillTplHelper.queryOne("id, enable, status", filters.toArray(new QFilter[0]));
            if (null == approveBillTplDy) {
                this.getModel().setValue(APPROVEBILLTPL, null);
            } else {
                this.getModel().setValue(APPROVEBILLTPL, pkId);
            }
        } else {
            this.getModel().setValue(APPROVEBILLTPL, null);
        }
        // Refreshes the field in the client, since setValue alone may not redraw it before
        // binding.
        getView().updateView(APPROVEBILLTPL);

    }

    /**
     * Creates the user's record with creator, modifier and both timestamps on the first
     * confirmation; later confirmations only replace the template and modifytime.
     */
    private void addOrUpdateSelectApvBillTpl() {
        SWCDataServiceHelper approveBillTplRecordHelper = new SWCDataServiceHelper("hsas_approvetplrecord");
        Long userId = RequestContext.get().getCurrUserId();
        // 获取审批单选项模板对象
        QFilter filter = new QFilter("creator", "=", userId);
        DynamicObject approveBillTplRecordDy =
                approveBillTplRecordHelper.queryOne("creator, approvebilltpl, modifytime", new QFilter[]{filter});

        if (null == approveBillTplRecordDy) {
            Date operateDate = new Date();
            approveBillTplRecordDy = approveBillTplRecordHelper.generateEmptyDynamicObject();
            approveBillTplRecordDy.set("creator", userId);
            approveBillTplRecordDy.set("modifier", userId);
            approveBillTplRecordDy.set(APPROVEBILLTPL,
                    this.getModel().getDataEntity().getDynamicObject(APPROVEBILLTPL).getLong("id"));
            approveBillTplRecordDy.set("createtime", operateDate);
            approveBillTplRecordDy.set("modifytime", operateDate);
            approveBillTplRecordHelper.saveOne(approveBillTplRecordDy);
        } else {
            Date operateDate = new Date();
            approveBillTplRecordDy.set(APPROVEBILLTPL,
                    this.getModel().getDataEntity().getDynamicObject(APPROVEBILLTPL).getLong("id"));
            approveBillTplRecordDy.set("modifytime", operateDate);
            approveBillTplRecordHelper.updateOne(approveBillTplRecordDy);
        }
    }

    /**
     * Builds a new approval bill, fills its header, adds one entry for each person in the map that
     * is also in calPersonIds, saves it so the bill form can load it by id, then opens it modal in
     * view mode.
     */
    protected void generateApproveBillPreview(Map<String, String> calPersonCalTableMap, Set<Long> calPersonIds) {
        SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject approveBillDy = approveBillHelper.generateEmptyDynamicObject();
        //人员、人员主档数量
        Map<String, Integer> personNumMap = getPersonNumMap(calPersonIds);

        setBillData(approveBillDy, personNumMap);

        DynamicObjectCollection approveDyEntryDyCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
        for (Map.Entry<String, String> mapEntry : calPersonCalTableMap.entrySet()) {
            Long calPersonId = Long.valueOf(mapEntry.getKey());
            // Map entries outside the narrowed set are skipped; for map keys 10, 11, 12 and ids
            // {10,12}, entries 10 and 12 are added with seq 1 and 2.
            if (!calPersonIds.contains(calPersonId)) {
                continue;
            }
            //初始化薪资审批单核算人信息表单
            DynamicObject calEntryDynamicObject =
                    approveBillHelper.generateEmptyEntryDynamicObject("calentryentity");
            // seq is derived from the current entry count, so it runs 1..n in map iteration order
            // without gaps.
            calEntryDynamicObject.set("seq", approveDyEntryDyCollection.size() + 1);
            calEntryDynamicObject.set("calpersonid", Long.valueOf(mapEntry.getKey()));
            calEntryDynamicObject.set("caltableid", Long.valueOf(mapEntry.getValue()));
            approveDyEntryDyCollection.add(calEntryDynamicObject);
        }
        //保存数据
        approveBillHelper.saveOne(approveBillDy);

        long id = approveBillDy.getLong("id");

        // 展示薪资审批单预览
        BillShowParameter show = new BillShowParameter();
        show.setFormId("hsas_approvebill");
        show.setPkId(id);
        // The ispreview and pkId params go to the opened bill form together with its id.
        show.setCustomParam("ispreview", "ispreview");
        show.setCustomParam("pkId", id);

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1170px");
        styleCss.setHeight("689px");

        show.setStatus(OperationStatus.VIEW);
        show.getOpenStyle().setInlineStyleCss(styleCss);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCaption(ResManager.loadKDString("薪资审批单预览", "CalApproveSelectViewPlugin_3",
                "swc-hsas-formplugin"));
        this.getView().showForm(show);
    }

    private void setBillData(DynamicObject approveBillDy, Map<String, Integer> personNumAndTime) {
        // calTaskId is a comma-separated list of calculation task ids.
        String calTaskStr = (String) getView().getFormShowParameter().getCustomParam("calTaskId");

        Long approveBillTplId = this.getModel().getDataEntity().getLong("approvebilltpl.id");
        Object orgIdStr = getView().getFormShowParameter().getCustomParam("orgId");
        String orgName = (String) getView().getFormShowParameter().getCustomParam("orgName");

        Object payRollGroupId = getView().getFormShowParameter().getCustomParam("payrollgroupId");

        Integer personNum = personNumAndTime.get("personIdNum");
        Integer totalSalaryFileNum = personNumAndTime.get("totalSalaryFileNum");

        //薪资审批单编号
        String billNo = "PREVIEW_" + CodeRuleHelper.getNumber(approveBillDy, orgIdStr.toString());
        //薪资审批单名称
        Date nowDate = new Date();
        //薪资审批单创建人、修改人
        long userId = RequestContext.get().getCurrUserId();

        HSASCalApproveBillHelper calApproveHelper = new HSASCalApproveBillHelper();
        String billName = calApproveHelper.createDefaultBillName(orgName, nowDate);

        approveBillDy.set("billno", billNo);
        approveBillDy.set("billname", billName);
        approveBillDy.set("org", orgIdStr);
        // A payroll group is set only for a single task: "101" splits to one element and gets it,
        // "101,102" splits to two and does not.
        if (calTaskStr.split(",").length < 2) {
            approveBillDy.set("payrollgroup", payRollGroupId);
        }
        approveBillDy.set("creator", userId);
        approveBillDy.set("modifier", userId);
        approveBillDy.set("createtime", nowDate);
        approveBillDy.set("modifytime", nowDate);
        approveBillDy.set("approvebilltpl", approveBillTplId);
        // The bill and its detail page read the template's current history version.
        DynamicObject approveBillTplHisDy = queryApproveBillTplHis(approveBillTplId);
        if (null != approveBillTplHisDy) {
            approveBillDy.set("approvebilltplv", approveBillTplHisDy.getLong("id"));
        }
        HSASCalApproveBillHelper.setCalTasks(approveBillDy, calTaskStr);
        approveBillDy.set("totalpersonnum", personNum);
        approveBillDy.set("totalsalaryfilenum", totalSalaryFileNum);
        // New preview bills are saved with billstatus "A".
        approveBillDy.set("billstatus", "A");
    }

    /**
     * Templates the organization in the custom params may use: audited, enabled and not deleted. The
     * organization is converted to Long so the list is limited to templates usable by it.
     */
    private List<QFilter> getUsableTplFilters() {
        Long orgId = (Long) ObjectConverter.convert(
                this.getView().getFormShowParameter().getCustomParams().get("orgId"), Long.class, false);
        // The returned list stays mutable because initData appends an id filter to it.
        List<QFilter> filters = ApproveBillTplService.packageFilterForTpl(orgId, true);
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("datastatus", "!=", "-1"));
        return filters;
    }

    /**
     * 审批单模板的当前历史版本（datastatus 为 1），没有时为 null
     */
    private DynamicObject queryApproveBillTplHis(Long approveBillTplId) {
        SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // History rows point to their base template through boid; datastatus 1 plus the
        // history-version filter select the current version.
        QFilter filter = new QFilter("boid", "=", approveBillTplId);
        filter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(filter);
        return approveBillTplHisHelper.queryOne("id", new QFilter[]{filter});
    }

    /**
     * @Description: 获取人员、人员主档数量
     * @Param: [calPersonIds]
     * @Return: java.util.Map<java.lang.String, java.lang.Integer>
     */
    protected Map<String, Integer> getPersonNumMap(Set<Long> calPersonIds) {
        // Returns two counts for the bill header: distinct employee numbers and distinct salary
        // file numbers among the given persons.
        SWCDataServiceHelper calTableHelper =
                new SWCDataServiceHelper("hsas_calperson");
        String selectCalFields = "id,empnumber,salaryfile.number";
        DynamicObject[] calPersonList = calTableHelper.query(
                selectCalFields, new QFilter[]{new QFilter("id", "in", calPersonIds)});
        Set<String> personIdSet = new HashSet<>(16);
        Set<String> salaryFileIdSet = new HashSet<>(16);
        // Duplicates collapse in the sets: three persons with employee numbers E1, E1, E2 give
        // personIdNum 2, and each distinct salary file counts once.
        for (DynamicObject calPerson : calPersonList) {
            String personEmpnumber = calPerson.getString("empnumber");
            String salaryfileNumber = calPerson.getString("salaryfile.number");
            personIdSet.add(personEmpnumber);
            salaryFileIdSet.add(salaryfileNumber);
        }
        Map<String, Integer> personNumMap = new HashMap<>(16);
        personNumMap.put("personIdNum", personIdSet.size());
        personNumMap.put("totalSalaryFileNum", salaryFileIdSet.size());
        return personNumMap;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Return data exists only after a successful OK, so closing any other way sends nothing to
        // the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 限制可选的审批单模板
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String control = beforeF7SelectEvent.getProperty().getName();

        switch (control) {
            case (APPROVEBILLTPL):
                // Applies the same usable-template filters as initData, so only templates that
                // could be preselected can be chosen.
                beforeF7SelectEvent.setCustomQFilters(getUsableTplFilters());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        String actId = event.getActionId();

        // Handles only child forms that close with this action id and return data; operaresultId
        // must be a Long, or the cast fails.
        if (returnData != null && "calapproveviewf7listclose".equals(actId)) {
            //获取选多多选单模板返回的id
            Long selectId = (Long) returnData.get("operaresultId");
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            QFilter filter = new QFilter("id", "=", selectId);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
            // Loads the full template row so the field holds a complete base-data object rather
            // than just an id.
            DynamicObject approveBillTplDy = helper.queryOne(new QFilter[]{filter});
            dynamicObject.set(APPROVEBILLTPL, approveBillTplDy);
            getView().updateView(APPROVEBILLTPL);
        }
    }

    private boolean isPayDetailFail(Set<Long> calPersonIds, DynamicObject dynamicObject, String clkKey) {
        // Only templates that require pay details are checked; for all others the method returns
        // false and the operation continues.
        Boolean isPayDetail = ApproveBillService.isPayDetail(dynamicObject.getDynamicObject(APPROVEBILLTPL));
        if (Boolean.TRUE.equals(isPayDetail)) {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            if (calPersonIds == null || calPersonIds.size() == 0) {
                logger.error("预览审批单或生成审批单时核算名单计算结果为空");
            }
            QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);
            // Counts the selected persons whose pay status is still "uncreate"; if 5 of 20 are
            // pending, the confirm dialog reports 5.
            calPersonFilter.and(new QFilter("paystatus", "=", PayStateEnum.UNCREATE.getCode()));
            int count = calPersonHelper.count(new QFilter[]{calPersonFilter});
            if (count > 0) {
                this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("有{0}条核算记录未生成发放明细，是否生成审批单？", "CalApproveSelectViewPlugin_9", "swc-hsas-formplugin"), count),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clkKey));
                // Returning true stops the current run; the operation resumes only through
                // confirmCallBack if the user confirms.
                return true;
            }
        }
        return false;
    }

    private void createBillCalPerson(CreateApproveBillCalPersonDealEvent event) {
        // CreateApproveBillExtPlugin is the default implementation the proxy is built from for
        // this extension method.
        ICreateApproveBillExtService createApproveBillExtService = new CreateApproveBillExtPlugin();
        final String method =
                "kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService#setCalPersonSet";
        HRPluginProxy<ICreateApproveBillExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(createApproveBillExtService,
                        ICreateApproveBillExtService.class, method, null);
        // Hands the event to setCalPersonSet on the implementation the proxy resolves; the result
        // is read back from the event, not from the return value.
        hrPluginProxy.callReplaceIfPresent(iCreateApproveBillExtService -> {
            iCreateApproveBillExtService.setCalPersonSet(event);
            return null;
        });

        logger.info("end set calPerson event");
    }

    private boolean isCalPersonEquals(Set<Long> calPersonAllIds, Set<Long> calPersonIds) {
        if (calPersonAllIds == null || calPersonIds == null) {
            return false;
        }
        // Equal sizes plus containsAll amount to set equality: {1,2} against {1,2} is true, while
        // {1,2} against {2} fails on size.
        if (calPersonAllIds.size() != calPersonIds.size()) {
            return false;
        }
        return calPersonAllIds.containsAll(calPersonIds);
    }
}
