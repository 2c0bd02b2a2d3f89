/*
 * Drives an edit page for a policy made of a default rule result plus a list of rules. On open,
 * afterCreateNewData reads the opener's custom params. If they carry "hrPolicy" JSON, it is cast
 * to HRPolicyDTO and fills name, number, default result, the return-default flag and the rule
 * rows; otherwise a fresh number is generated. The add button and the rule-number hyperlink open
 * the modal "hsas_ruledesignconfig" form, and closedCallBack writes the HRRuleDTO it returns into
 * the entry. Each result string passed to a control or to the modal first goes through
 * addFilterToResult, which attaches QFilter lists per result parameter. The custom params
 * (sceneId, resultParamStr, createOrg, entityobject, fieldnumber, isShowRuleList) are the shared
 * state that most methods read.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hsas.common.constants.PayRollActGrpConstants;
import kd.swc.hsas.common.dto.HRPolicyDTO;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *政策令设置-编辑页面
 *
 */
public class PayRollActPolicyEdit extends AbstractFormPlugin implements HyperLinkClickListener, PayRollActGrpConstants {
    private static final Log LOGGER = LogFactory.getLog(PayRollActPolicyEdit.class);
    /**
     * 规则设计模态框高度
     */
    private static final String RULE_DESIGN_MODEL_HIGHT = "700";
    /**
     * 规则设计模态框宽度
     */
    private static final String RULE_DESIGN_MODEL_WIDTH = "1200";

    /**
     * Wires the two event sources this plugin reacts to: toolbar clicks reach itemClick and entry
     * hyperlink clicks reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //事件监听
        addItemClickListeners("ruletoolbar");
        // Without registering this plugin on the grid, clicks on the rule number column would
        // never reach hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("entryrulelist");
        entryGrid.addHyperClickListener(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * kd.bos.form.control.events.ItemClickListener#itemClick(kd.bos.form.control.
     * events.ItemClickEvent)
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "baraddrule" passes a null row, so getRule hands the designer an empty HRRuleDTO.
        // "btndeleterule" removes whatever rows are selected. Other keys are ignored.
        switch (itemKey) {
            case "baraddrule":
                showRuleDesignPage(null);
                break;
            case "btndeleterule":
                deleteRuleEntry();
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.entity.datamodel.listeners.IDataModelChangeListener#
     * propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "retrundefault":
                boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
                updateReturnDefaultValue(newValue);
                break;
            // The date field acts as a one-shot input. A picked date is pushed to the default
            // result control as a formatted string, then the field is cleared so the same date can
            // be picked again. The clearing fires propertyChanged with null, which fails the
            // instanceof check, so it does not loop.
            case "ruledate":
                Object newDate = e.getChangeSet()[0].getNewValue();
                if (newDate instanceof Date) {
                    DefaultResult control = getDefaultResultControl();
                    updateRuleDate((Date) newDate, control);
                    this.getModel().setValue("ruledate", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the "rulenumber" column opens the designer, preloaded from the clicked row's
        // values.
        String fieldName = evt.getFieldName();
        int row = evt.getRowIndex();
        if (HRStringUtils.equals(fieldName, "rulenumber")) {
            showRuleDesignPage(row);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * kd.bos.form.events.AfterCreateNewDataListener#afterCreateNewData(java.util.
     * EventObject)
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The cast assumes the opener's custom params map is a fastjson JSONObject; getString then
        // reads "hrPolicy" as text.
        JSONObject customParams = (JSONObject)formShowParameter.getCustomParams();


        String policyObjectStr = customParams.getString("hrPolicy");
        // Rule list visibility is settled before either branch, so it applies to new and edit
        // pages alike.
        initRuleEntryVisible();
        if (!SWCStringUtils.isEmpty(policyObjectStr)) {
            HRPolicyDTO policyObject;
            try {
                //关联规则页面
                policyObject = (HRPolicyDTO) SWCJSONUtils.cast(policyObjectStr, HRPolicyDTO.class);
                initPageLayout(policyObject);
                initPageValue(policyObject);
            } catch (IOException ex) {
                LOGGER.error("初始化页面出错", ex);
                throw PayRollActGrpHelper.getDefaultException(ex);
            }

        } else {
            // 新增
            initPageLayout(null);
            initPageValue(null);
        }
    }
    private void initRuleEntryVisible(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // A missing "isShowRuleList" defaults to TRUE, so the rule panel shows unless the opener
        // passes FALSE. Any value other than a Boolean fails the cast.
        Boolean isSetRule=(Boolean) customParams.getOrDefault("isShowRuleList", Boolean.TRUE);
        getView().setVisible(isSetRule,"flexpanelap2");
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * kd.bos.form.events.ClosedCallBackListener#closedCallBack(kd.bos.form.events.
     * ClosedCallBackEvent)
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id matches the CloseCallBack registered in showRuleDesignPage, so only
        // designer returns are handled here.
        String actionId = closedCallBackEvent.getActionId();
        //规则标准化服务返回查询条件，存入实体字段中
        if ("CALLBACK_ADD_RULE".equals(actionId)) {

            Object returnData = closedCallBackEvent.getReturnData();
            // A designer closed without an HRRuleDTO, or with an empty rule number, leaves the
            // entry untouched.
            if (returnData instanceof HRRuleDTO) {
                if (!StringUtils.isEmpty(((HRRuleDTO) returnData).getRuleNumber())) {
                    HRRuleDTO rule = (HRRuleDTO) returnData;
                    // Reusing an existing index makes an edit overwrite its row instead of
                    // duplicating it. With rows [R1, R2], a returned R2 updates row 1, while R3
                    // gets -1 and a new row 2 is appended.
                    Integer index = isRuleNumberExist(rule.getRuleNumber());
                    IDataModel dataModel = this.getModel();

                    if (index < 0) {
                        index = dataModel.createNewEntryRow("entryrulelist");
                    }
                    dataModel.setValue("rulenumber", rule.getRuleNumber(), index);
                    dataModel.setValue("rulename", rule.getRuleName(), index);
                    // Raw condition and result JSON are kept for reopening the designer; the "str"
                    // columns hold the readable forms produced by PayRollActGrpHelper.
                    dataModel.setValue("filtercondition", rule.getFilterCondition(), index);
                    dataModel.setValue("filterconditionstr",
                            PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()),
                            index);
                    dataModel.setValue("filterresult", rule.getFilterResult(), index);
                    dataModel.setValue("filterresultstr",
                            PayRollActGrpHelper.formatRuleResultInfo(rule.getFilterResult()),
                            index);
                }
            }
        }
    }

    /**
     * 更新规则日期
     *
     * @param date
     * @param controls
     */
    private void updateRuleDate(Date date, RuleControl... controls) {
        // Missing controls or a null date make the call a no-op.
        if (controls == null || controls.length < 1 || null == date) {
            return;
        }

        // A "ruleDateFormat" pattern in the page cache overrides the default
        // SWCDateTimeUtils.formatDate format.
        String dateFormat = (String) getView().getPageCache().get("ruleDateFormat");
        String value;
        if (SWCStringUtils.isEmpty(dateFormat)) {
            value = SWCDateTimeUtils.formatDate(date);
        } else {
            value = SWCDateTimeUtils.format(date, dateFormat);
        }
        // Every control passed in receives the same formatted string.
        for (RuleControl ruleControl : controls) {
            ruleControl.setDate(value);
        }
    }

    /**
     * Switching on loads the "resultParamStr" template, enriched with filters, into the default
     * result control; if there is no template, the control keeps its current value. Switching off
     * clears the control. Either way the panel's visibility then follows the new value.
     */
    private void updateReturnDefaultValue(boolean newValue) {
        // 默认子条件是否显示，并添加默认条件
        if (newValue) {
            String customParam = (String) getView().getFormShowParameter().getCustomParam("resultParamStr");
            if (!SWCStringUtils.isEmpty(customParam)) {
                DefaultResult defultResultControl = getDefaultResultControl();
                String filterStr = addFilterToResult(customParam);
                LOGGER.info("[payrollactg] set rule result control value = {}",filterStr);
                // 只更新默认结果的控件
                defultResultControl.setValueAndUpdateControl(filterStr);
            }
        } else {
            // 只更新默认结果的控件
            getDefaultResultControl().setValueAndUpdateControl(null);
        }
        setReturnDefaultVisible(newValue);
    }

    /**
     * 为结果字符串中的每个结果添加筛选项属性，解析失败时原样返回
     * @param customParam
     */
    private String addFilterToResult(String customParam) {
        // Empty input comes back unchanged, so callers can pass unchecked values.
        if (SWCStringUtils.isEmpty(customParam)) {
            return customParam;
        }
        try {
            RuleResultInfo cast = (RuleResultInfo) SWCJSONUtils.cast(customParam, RuleResultInfo.class, true);
            List<ResultInfo> resultList = cast.getResultList();
            if (CollectionUtils.isEmpty(resultList)) {
                return customParam;
            }
            // A result gets a filter string only when its parameter maps to filters; results with
            // unknown or empty params keep whatever filters they already had.
            for (ResultInfo resultInfo : resultList) {
                List<QFilter> qFilterByResultInfo = getQFilterByResultInfo(resultInfo);
                if (!CollectionUtils.isEmpty(qFilterByResultInfo)) {
                    resultInfo.setFilters(SWCJSONUtils.toString(qFilterByResultInfo));
                }
            }
            // The whole structure is serialised again, so non-filter fields survive the round
            // trip.
            return SWCJSONUtils.toString(cast);
        } catch (IOException e) {
            LOGGER.info("[payrollacttpl] parse json error.",e);
            return customParam;
        }
    }

    /**
     * Maps a result parameter path to the QFilters that narrow what can be picked for that field,
     * or null when the path is empty or unknown.
     */
    private List<QFilter> getQFilterByResultInfo(ResultInfo resultInfo) {
        String param = resultInfo.getParam();
        if (SWCStringUtils.isEmpty(param)) {
            return null;
        }
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The org id is parsed before the switch, so every non-empty param needs "createOrg" as a
        // numeric String. Long.valueOf throws on null or non-digits, even for paths that never use
        // the org.
        String orgIdStr = (String) customParams.get("createOrg");
        Long orgId = Long.valueOf(orgIdStr);

        LOGGER.info("[payrollactg] policy page get createOrg = {},orgId = {}",orgIdStr,orgId);
        // Lower-casing with Locale.ROOT makes matching case-insensitive and independent of the
        // server locale.
        switch (param.toLowerCase(Locale.ROOT)) {
            case "hsas_salaryfile.hsas_salaryfile.payrollgroup.id":
                // 算薪方案
                return Arrays.asList(new QFilter("org", "=", orgId),getEnableQFilter(),getStatusQFilter());
            case "hsas_salaryfile.hsas_salaryfile.empgroup.id":
                // 人员组，算薪
                return Arrays.asList(new QFilter("bussinessfield", "=", 107010L),getEnableQFilter(),getStatusQFilter());
            case "hsas_salaryfile.hsas_salaryfile.salarycalcstyle.id":
                // 薪资计算方式
                return Arrays.asList(SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle",orgId),getEnableQFilter(),getStatusQFilter());
            case "itc_taxfile.itc_taxfile.empgroup.id":
                // 人员组，纳税服务
                return Arrays.asList(new QFilter("bussinessfield", "=", 107030L),getEnableQFilter(),getStatusQFilter());
            case "itc_taxfile.itc_taxfile.taxunit.id":
                // 纳税单位
                return Arrays.asList(getEnableQFilter(),getStatusQFilter());
            case "itc_taxfile.itc_taxfile.org.id":
                // 组织
                // 只查询允许纳税的
                return Collections.singletonList(new QFilter("fishrtax", "=", "1"));
            case "hcsi_sinsurfile.hcsi_sinsurfile.empgroup.id":
                // 人员组，社保服务
                return Arrays.asList(new QFilter("bussinessfield", "=", 107050L),getEnableQFilter(),getStatusQFilter());
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id":
                // 缴纳单位
                return Arrays.asList(getEnableQFilter(),getStatusQFilter());
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayertheory.id":
                // 基数申报单位
                return Arrays.asList(getEnableQFilter(),getStatusQFilter());
            default:
                return null;
        }
    }


    /**
     * Shared by most cases in getQFilterByResultInfo: "enable" must equal "1".
     */
    private QFilter getEnableQFilter(){
        return new QFilter("enable","=","1");
    }

    /**
     * Shared by most cases in getQFilterByResultInfo: "status" must equal "C".
     */
    private QFilter getStatusQFilter(){
        return new QFilter("status","=","C");
    }

    /**
     * 删除规则
     */
    private void deleteRuleEntry() {
        EntryGrid control = (EntryGrid) this.getControl("entryrulelist");
        // With nothing selected the array is empty and no row is removed by this call.
        int[] selectRows = control.getSelectRows();
        this.getView().getModel().deleteEntryRows("entryrulelist", selectRows);
    }

    /**
     * 显示规则设计界面
     *
     * @param row
     */
    private void showRuleDesignPage(Integer row) {
        // Opens the designer as a 1200 by 700 modal in the same status as this page.
        // "CALLBACK_ADD_RULE" routes its result back to closedCallBack.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCaption(ResManager.loadKDString("规则设置", "PayRollActPolicyEdit_0", "swc-hsas-formplugin"));
        billShowParameter.setCustomParams(getParaMap(row));
        billShowParameter.setFormId("hsas_ruledesignconfig");
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight(RULE_DESIGN_MODEL_HIGHT);
        inlineStyleCss.setWidth(RULE_DESIGN_MODEL_WIDTH);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // Passing this page's status on keeps the designer in the same mode as the page that
        // opened it.
        billShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());

        billShowParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_ADD_RULE"));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 打开规则设计界面需要的参数
     *
     * @param row
     * @return
     */
    private Map<String, Object> getParaMap(Integer row) {
        // The designer receives the scene id, the rule to edit (empty for a new one) and the
        // result template enriched by addFilterToResult.
        Map<String, Object> param = new HashMap<>(10);
        param.put("sceneId", getSceneId());
        param.put("hrRule", getRule(row));
        String customParam = (String) getView().getFormShowParameter().getCustomParam("resultParamStr");
        param.put("resultParamStr",addFilterToResult(customParam));
        return param;
    }

    /**
     * 获取规则
     *
     * @param row
     * @return
     */
    private HRRuleDTO getRule(Integer row) {
        HRRuleDTO hrRuleDTO = new HRRuleDTO();
        // A null row means a new rule, so the DTO stays blank. For an existing row only
        // filterresult is enriched with filters; filtercondition is copied as stored.
        if (null != row) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryrulelist", row);
            hrRuleDTO.setRuleNumber(entryRowEntity.getString("rulenumber"));
            hrRuleDTO.setRuleName(entryRowEntity.getString("rulename"));
            hrRuleDTO.setFilterCondition(entryRowEntity.getString("filtercondition"));
            hrRuleDTO.setFilterResult(addFilterToResult(entryRowEntity.getString("filterresult")));
        }
        return hrRuleDTO;
    }

    /**
     * 判断规则编号是否存在
     * @param ruleNumber
     * @return
     */
    private Integer isRuleNumberExist(String ruleNumber) {
        // Linear scan returning the first row whose number matches, or -1 for an empty number, an
        // empty entry or no match.
        Integer result = -1;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryrulelist");
        if(StringUtils.isEmpty(ruleNumber) || CollectionUtils.isEmpty(entryEntity)){
            return result;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            if (ruleNumber.equals(dynamicObject.getString("rulenumber"))) {
                return i;
            }
        }
        return result;
    }

//=======================以下为页面操作类型的方法=======================

    /**
     * 设置默认子条件是否显示
     *
     * @param visible
     */
    private void setReturnDefaultVisible(boolean visible) {
        getView().setVisible(visible, "flexreturndefault");
    }

    /**
     * 根据打开（新增 or 编辑）页面的方式，决定 布局
     *
     * @param policyObject
     */
    private void initPageLayout(HRPolicyDTO policyObject) {
        // Tips start hidden; setRuleTips shows them again only when a prompt is actually found.
        getView().setVisible(Boolean.FALSE, "ruletips","tipsflex");
        if (policyObject == null) {
            // 新增
            this.setReturnDefaultVisible(false);
            return;
        }
        // 编辑页面
        setReturnDefaultVisible(policyObject.getIsDefaultResult());
    }

    /**
     * 初始化页面数据
     *
     * @param policyObject
     */
    private void initPageValue(HRPolicyDTO policyObject) {
        if (policyObject == null) {
            // 新增
            setNewPageValue();
        } else {
            // 编辑页面
            setUpdatePageValue(policyObject);
        }
        // Tips load after the values in both modes, since they depend only on the custom params.
        setRuleTips();
    }

    /**
     * 设置公式入参提示
     */
    private void setRuleTips() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entityObjectId = (String)customParams.get("entityobject");
        String fieldNumber = (String)customParams.get("fieldnumber");
        // Both "entityobject" and "fieldnumber" are needed to look up a prompt; if either is
        // missing, no tip is shown.
        if(SWCStringUtils.isEmpty(entityObjectId) || SWCStringUtils.isEmpty(fieldNumber)){
            return;
        }
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_payrollactgtips");
        SWCDataServiceHelper bosEntityOrm = new SWCDataServiceHelper("bos_entityobject");
        DynamicObject entityObject = bosEntityOrm.queryOne(entityObjectId);
        // An empty "hsas_payrollactgtips" object carries the entity and field number to the hrcs
        // service as the lookup key.
        DynamicObject tipsObject = orm.generateEmptyDynamicObject();
        tipsObject.set("entityobject",entityObject);
        tipsObject.set("fieldnumber",fieldNumber);
        // The prompt comes from the hrcs IHRCSService.queryPromptContent microservice. Only the
        // first string of the returned list is used.
        List<String> tipsResult = (List<String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
                "queryPromptContent", new Object[]{"hsas_payrollactgtips", "hsas_payrollactgtips", tipsObject});
            if (CollectionUtils.isEmpty(tipsResult)){
                return;
            }
            String tips = tipsResult.get(0);
            if (SWCStringUtils.isEmpty(tips)){
                return;
            }
        Hint hintap = (Hint)this.getControl("ruletips");
        // The tip controls are shown only at this point, after a non-empty prompt has been found.
        getView().setVisible(Boolean.TRUE,"ruletips","tipsflex");
        hintap.setConent(tips);
    }

    /**
     * 新增
     */
    private void setNewPageValue() {
        // The scene must be set on the control before it is used. The generated number also serves
        // as the initial name.
        DefaultResult defaultResultControl = getDefaultResultControl();
        defaultResultControl.setScene(String.valueOf(getSceneId()));

        String newPolicyNumber = PayRollActGrpHelper.newPolicyNumber();
        this.getModel().setValue("number", newPolicyNumber);
        this.getModel().setValue("name", newPolicyNumber);
    }

    /**
     * 编辑
     *
     * @param policyObject
     */
    private void setUpdatePageValue(HRPolicyDTO policyObject) {
        // The default result is stored in its enriched form, so the control sees the same filters
        // the designer would.
        DefaultResult defaultResultControl = getDefaultResultControl();
        defaultResultControl.setScene(String.valueOf(getSceneId()));
        defaultResultControl.setValue(addFilterToResult(policyObject.getResults()));
        getModel().setValue("name", policyObject.getName());
        getModel().setValue("number", policyObject.getNumber());
        // The value is set inside beginInit/endInit so propertyChanged does not replace the
        // stored default results with the template.
        getModel().beginInit();
        getModel().setValue("retrundefault", policyObject.getIsDefaultResult());
        getModel().endInit();
        // Rule rows are loaded after the header fields, each row built from one HRRuleDTO of the
        // policy.
        initEntryRuleList(policyObject);
    }

    /**
     * 获取规则标准化控件
     */
    private DefaultResult getDefaultResultControl() {
        return (DefaultResult) this.getControl("defaultresultap");
    }

    private Long getSceneId() {
        // The "sceneId" custom param must be a Long; callers turn it into a String for the
        // control.
        return (Long) getView().getFormShowParameter().getCustomParam("sceneId");
    }

    /**
     * 初始化关联办法列表
     *
     * @param policy
     */
    private void initEntryRuleList(HRPolicyDTO policy) {
        // All rows are created in one batchCreateNewEntryRow call from a TableValueSetter keyed by
        // list index. Wrapping it in beginInit and endInit keeps per-cell change events from
        // firing. "seq" takes each rule's own order value rather than its list position, and an
        // empty list leaves the entry with no rows.
        List<HRRuleDTO> entryRuleList = policy.getEntryRuleList();
        AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter();
        for (int i = 0; i < entryRuleList.size(); i++) {
            HRRuleDTO rule = entryRuleList.get(i);
            setter.set("filtercondition", rule.getFilterCondition(), i);
            setter.set("filterconditionstr",
                    PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), i);
            setter.set("filterresult", rule.getFilterResult(), i);
            setter.set("filterresultstr",
                    PayRollActGrpHelper.formatRuleResultInfo(rule.getFilterResult()), i);
            setter.set("rulename", rule.getRuleName(), i);
            setter.set("rulenumber", rule.getRuleNumber(), i);
            setter.set("seq", rule.getRuleOrder(), i);
        }
        dataModel.batchCreateNewEntryRow("entryrulelist", setter);
        dataModel.endInit();
    }
}
