/*
 * Edits one view entry of an approval bill template in a modal child form: a view name, which
 * report it references, a report display scheme or a comma-separated list of pay-detail fields, a
 * totals flag and a sum type. The parent passes the entry in as custom parameters, and init copies
 * them into the model before binding. Field changes toggle which controls are visible and refresh
 * the empty-value tips. Choosing a scheme runs through a confirm box, then a filtered list form
 * whose close callback writes the chosen id. Pay detail is edited in a separate modal form. On
 * saveinput, beforeSaveInputDo validates, may copy the scheme and caches its id, and
 * afterDoOperation then reads that id, returns a serialized ApproveSchentDTO to the parent and
 * closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO;
import kd.swc.hsas.formplugin.web.dto.ApvViewDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 功能描述 : 审批单明细添加视图
 */
public class ApproveAddViewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    /**
     * Runs init here so the values taken from the show parameters are already in the model when
     * the form binds its data.
     */
    @Override
    public void beforeBindData(EventObject e) {
        init();
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only referreport, reportscheme and paydetail are handled; every other field falls
        // through to the default branch.
        String fieldKey = e.getProperty().getName();
        String referReport = "referreport";
        String reportScheme = "reportscheme";
        String paydetail = "paydetail";
        String exitMeg = ResManager.loadKDString("值不能为空", "CalApproveBillTplTips_22", "swc-hsas-formplugin", new Object[0]);
        String newValue = "";
        switch (fieldKey) {
            // Value "1" shows sumtype and the scheme controls and clears paydetail. Value "3"
            // hides the scheme panel and sumtype and shows paydetail. Any other value, including
            // blank, shows reportscheme, hides sumtype and clears paydetail.
            case "referreport":// 引用报表改变事件
                ChangeData[] changeData = e.getChangeSet();
                newValue = (String) changeData[0].getNewValue();
                getModel().getDataEntity().getDynamicObject(reportScheme);
                if (StringUtils.equals("1", newValue)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap1"});
                    this.getView().setVisible(Boolean.TRUE, new String[] {"sumtype"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"paydetail"});
                    this.getView().setVisible(Boolean.TRUE, new String[] {reportScheme});
                    getModel().setValue(paydetail, null);
                } else if (StringUtils.equals("3", newValue)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"sumtype"});
                    // In pay-detail mode sumtype is hidden, so it is pinned to "1" rather than
                    // keeping whatever the user last chose.
                    getModel().setValue("sumtype", "1");
                    this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
                    this.getView().updateView(reportScheme);
                    this.getView().setVisible(Boolean.TRUE, new String[] {paydetail});
                    this.getView().setVisible(Boolean.FALSE, new String[] {reportScheme});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap1"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"sumtype"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {paydetail});
                    this.getView().setVisible(Boolean.TRUE, new String[] {reportScheme});
                    getModel().setValue(paydetail, null);
                }
                // Every referreport change clears the selected scheme, so a scheme picked under
                // the previous report type is never carried into the new one.
                getModel().setValue(reportScheme, null);
                this.getView().updateView(reportScheme);
                FieldTip referReportFieldTip = null;
                // A blank new value shows the "value cannot be empty" tip; any other value sends a
                // success tip that removes an earlier warning.
                if (StringUtils.isBlank(newValue)) {
                    referReportFieldTip = this.showValidateTip(false,  exitMeg, referReport);
                } else {
                    referReportFieldTip = this.showValidateTip(true, null, referReport);
                }
                this.getView().showFieldTip(referReportFieldTip);
                break;
            case "reportscheme":  
                // Reads the current scheme from the model instead of the change set; a null
                // scheme, for example after the referreport branch clears it, shows the empty tip.
                DynamicObject reportSchemeDy = getModel().getDataEntity().getDynamicObject(reportScheme);
                FieldTip reportSchemeFieldTip = null;
                if (null == reportSchemeDy) {
                    reportSchemeFieldTip = this.showValidateTip(false, exitMeg, reportScheme);
                } else {
                    reportSchemeFieldTip = this.showValidateTip(true, null, reportScheme);
                }
                this.getView().showFieldTip(reportSchemeFieldTip);
                break;  
            case "paydetail":  
                changeData = e.getChangeSet();  
                newValue = (String) changeData[0].getNewValue();
                // Splits the text on commas and checks each token against the keys of
                // ApproveSettingHelper.getPayDetailFieldNameMap. The first unknown token shows an
                // error, clears the field and stops. If every token is known but "a,b,a" yields a
                // set of 2 against 3 tokens, the duplicate error is shown and the field is
                // cleared. An empty or null value skips both checks.
                if (!StringUtils.isEmpty(newValue)) {
                    String[] payDetailArr = newValue.split(",");
                    Set<String> payDetailSet = new HashSet<>(16);
                    for (String payDetailStr : payDetailArr) {
                        payDetailSet.add(payDetailStr);
                        if (!ApproveSettingHelper.getPayDetailFieldNameMap().containsKey(payDetailStr)) {
                            getView().showErrorNotification(ResManager.loadKDString(
                                "不存在对应发放明细字段，请重新输入。", "CalApproveBillTplTips_47", "swc-hsas-formplugin", new Object[0]));
                            getModel().setValue(paydetail, null);
                            return;
                        }
                    }
                    if (payDetailSet.size() < payDetailArr.length) {
                        getView().showErrorNotification(ResManager.loadKDString(
                            "输入重复的发放明细字段，请重新输入。", "CalApproveBillTplTips_48", "swc-hsas-formplugin", new Object[0]));
                        getModel().setValue(paydetail, null);
                    }
                }
                break;  
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the before-select listener of the reportscheme F7 so
        // beforeF7Select can take over selection, and adds a click listener on paydetail so click
        // opens the editor.
        BasedataEdit rptScheme = (BasedataEdit)this.getControl("reportscheme");
        rptScheme.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[] {"paydetail"});
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only saveinput is intercepted here; validation and scheme copying run before the
        // operation, and the return to the parent happens in afterDoOperation.
        final FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "saveinput":
                this.beforeSaveInputDo(args);
                break;
            default:
                break;
        }
        
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control)evt.getSource();
        String key = sControl.getKey();
        switch (key) {
            case "paydetail":
                // Clicking paydetail opens the pay-detail editor instead of allowing direct
                // editing; its result comes back through closedCallBack under the "paydetail"
                // action id.
                editPayDetail();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "saveinput":
                // Data is returned only when the save succeeded. setReturnParentData depends on
                // the "schemeId" entry that beforeSaveInputDo put in this page cache, so the
                // before step must have run first.
                if (args.getOperationResult().isSuccess()) {
                    // 返回参数给父页面
                    this.setReturnParentData();
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "reportscheme")) {
            // Cancels the standard F7 list so every scheme choice goes through the confirm box
            // first: selectSchemeConfirm, then confirmCallBack, then showSelectScheme, then
            // closedCallBack with "selectSchemeClose".
            event.setCancel(true);
            this.selectSchemeConfirm();
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        switch (key) {
            case "selectScheme":
                // Only a Yes result opens the scheme list; any other answer leaves the current
                // value unchanged.
                if (event.getResult() == MessageBoxResult.Yes) {
                    this.showSelectScheme();
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "selectSchemeClose":
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Closing the list without a selection returns early. Otherwise the primary key of
                // the first selected row, read as a Long, becomes the reportscheme value.
                if (CollectionUtils.isEmpty(selectedRows)) {
                    return;
                }
                Long reportSchemeId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                getModel().setValue("reportscheme", reportSchemeId);
                this.getView().updateView("reportscheme");
                break;
            case "paydetail":  
                // Hands the editor's return data to setPayDetailContent.
                this.setPayDetailContent(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化页面视图初始数据
     */
    private void init() {
        // A "type" parameter of "view" puts the whole form in view status so the entry can be
        // looked at but not edited.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        if ("view".equals(type)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String schemeNameString = (String) formShowParameter.getCustomParam("schemename");
        ILocaleString schemeName = null;
        if (SWCStringUtils.isNotEmpty(schemeNameString)) {
            // The parent passes the view name as a Base64-serialized ILocaleString, so it is
            // deserialized before being set on the model; an empty parameter leaves it null, which
            // means a new entry.
            schemeName = (ILocaleString) SerializationUtils.deSerializeFromBase64(schemeNameString);
        }
        String referReport = (String) formShowParameter.getCustomParam("referreport");
        Long reportScheme = (Long) formShowParameter.getCustomParam("reportscheme");
        // An entry that arrives with a name but without a scheme id, outside pay-detail mode "3",
        // is reported as referencing a display scheme that has been deleted.
        if (null != schemeName && null == reportScheme && !"3".equals(referReport)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "引用的报表显示方案已被删除，请重新选择。", "CalApproveBillTplTips_40", "swc-hsas-formplugin", new Object[0]));
        }
        if ("3".equals(referReport)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"paydetail"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"reportscheme"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
            // In pay-detail mode the parent passes the pay-detail text under the
            // "reportschemename" parameter, not under "paydetail".
            String payDetail = (String) formShowParameter.getCustomParam("reportschemename");
            getModel().setValue("paydetail", payDetail);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"paydetail"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"reportscheme"});
        }
        Boolean isdisplaytotal = (Boolean) formShowParameter.getCustomParam("isdisplaytotal");
        String sumType = (String) formShowParameter.getCustomParam("sumtype");
        this.getModel().setValue("schemename", schemeName);
        this.getModel().setValue("referreport", referReport);
        this.getModel().setValue("reportscheme", reportScheme);
        this.getModel().setValue("isdisplaytotal", isdisplaytotal);
        // sumtype is only overwritten when the parent supplied one, so the field's default stays
        // otherwise.
        if (null != sumType) {
            this.getModel().setValue("sumtype", sumType);
        }
        // Report type "2" hides sumtype.
        if (StringUtils.equals("2", referReport)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"sumtype"});
            this.getView().updateView("sumtype");
        }
        // With no report type yet, the scheme panel stays hidden until a referreport change shows
        // it.
        if (SWCStringUtils.isEmpty(this.getModel().getDataEntity().getString("referreport"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
        }
    }

    /**
     * 先进行校验
     * @param  args
     */
    private void beforeSaveInputDo(BeforeDoOperationEventArgs args) {
        // validateView returns true when validation fails, so a true result cancels the save
        // before any scheme copy is made.
        if (this.validateView()) {
            args.setCancel(true);
            return;
        }
        DynamicObject schemeDy = this.getModel().getDataEntity().getDynamicObject("reportscheme");
        // In pay-detail mode there is no scheme, so nothing is copied or cached.
        // setReturnParentData then finds no "schemeId" and returns a null scheme id.
        if (schemeDy == null) {
            return;
        }

        // A scheme whose sourceid is 0 is copied by SalaryRptService.copyDisplayScheme for
        // "hsas_calapprovebilldetail", and from here on the copy's id and name are used. A scheme
        // that already has a source id is recorded as it is.
        if (schemeDy.getLong("sourceid") == 0) {
            Long reportSchemeId = schemeDy.getLong("id");
            schemeDy = SalaryRptService.copyDisplayScheme(reportSchemeId, "hsas_calapprovebilldetail");
        }

        // The parent's page cache keeps a "schemeIds" map of id to name that grows with each saved
        // entry. It is created when absent and written back whole, so a parent map {101:"A"} plus
        // a copy saved as 205 "B" becomes {101:"A", 205:"B"}.
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        @SuppressWarnings("unchecked")
        Map<Long, String> schemeIdMap = (Map<Long, String> ) pageCache.get("schemeIds", Map.class);
        if (null == schemeIdMap) {
            schemeIdMap = new HashMap<Long, String>(16);
        }
        // Keeps the id of the scheme actually used, which may be the copy, in this form's own
        // cache for setReturnParentData.
        this.getView().getPageCache().put("schemeId", schemeDy.getString("id"));
        schemeIdMap.put(schemeDy.getLong("id"), schemeDy.getString("name"));
        pageCache.put("schemeIds", schemeIdMap);
    }
    
    /**
     * 设置返回父page数据
     */
    private void setReturnParentData() {
        // Collects the model values into an ApproveSchentDTO. The scheme id comes from the cached
        // "schemeId", which may be the copy, while reportSchemeName comes from the scheme still
        // selected in the model. The DTO is Base64-serialized before it is returned to the parent.
        ILocaleString schemeName = (ILocaleString) this.getModel().getDataEntity().getLocaleString("schemename");
        String referReport = this.getModel().getDataEntity().getString("referreport");
        String schemeId = this.getView().getPageCache().get("schemeId");
        Long reportScheme = null;
        if (null != schemeId) {
            reportScheme = Long.valueOf(schemeId);  
        }
        Boolean isdisplaytotal = this.getModel().getDataEntity().getBoolean("isdisplaytotal");
        String sumType = this.getModel().getDataEntity().getString("sumtype");
        String reportSchemeName = null;
        DynamicObject schemeDy = getModel().getDataEntity().getDynamicObject("reportscheme");
        if (schemeDy != null) {
            reportSchemeName =  schemeDy.getString("name");
        }
        String payDetail = this.getModel().getDataEntity().getString("paydetail");
        ApproveSchentDTO dto = new ApproveSchentDTO(schemeName, referReport, reportScheme, payDetail, isdisplaytotal, sumType, reportSchemeName);
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(dto));
    }
     
    /**
     * 校验数据是否填写并返回对应提示
     * @return
     */
    private boolean validateView() {
        // Reads the parent's schemeentryentity rows so the entered name can be checked against the
        // other entries of the template.
        DynamicObjectCollection schemeEntryEntity = (DynamicObjectCollection)this.getView().getParentView().getModel().getEntryEntity("schemeentryentity");
        List<ApvViewDTO> apvViewList = new ArrayList<>(10);
        String schemeName = this.getModel().getDataEntity().getString("schemename");
        String referReport = this.getModel().getDataEntity().getString("referreport");
        DynamicObject reportSchemeDy =  this.getModel().getDataEntity().getDynamicObject("reportscheme");
        String payDetail = this.getModel().getDataEntity().getString("paydetail");
        // 校验不通过返回Tip信息
        // 字段tip信息
        List<FieldTip> fieldTips = new ArrayList<>(10);
        FieldTip schemeNameFieldTip = null;
        FieldTip referReportFieldTip = null;
        String exitMeg = ResManager.loadKDString("值不能为空", "CalApproveBillTplTips_22", "swc-hsas-formplugin", new Object[0]);
        if (StringUtils.isBlank(schemeName)) {
            schemeNameFieldTip = this.showValidateTip(false,  exitMeg, "schemename");
        } else {
            schemeNameFieldTip = this.showValidateTip(true, null, "schemename");
        }
        fieldTips.add(schemeNameFieldTip);
        if (StringUtils.isBlank(referReport)) {
            referReportFieldTip = this.showValidateTip(false,  exitMeg, "referreport");
        } else {
            referReportFieldTip = this.showValidateTip(true, null, "referreport");
        }
        fieldTips.add(referReportFieldTip);
        FieldTip reportSchemeFieldTip = null;
        if (null == reportSchemeDy) {
            reportSchemeFieldTip = this.showValidateTip(false, exitMeg, "reportscheme");
        } else {
            reportSchemeFieldTip = this.showValidateTip(true, null, "reportscheme");
        }
        fieldTips.add(reportSchemeFieldTip);
        // Tips are built for all four fields whatever the report type, so the field hidden in the
        // current mode can still show an empty tip.
        FieldTip payDetailFieldTip = null;
        if (StringUtils.isBlank(payDetail)) {
            payDetailFieldTip = this.showValidateTip(false,  exitMeg, "paydetail");
        } else {
            payDetailFieldTip = this.showValidateTip(true, null, "paydetail");
        }
        fieldTips.add(payDetailFieldTip);
        this.getView().showFieldTips(fieldTips);
        // Blocking depends on the mode. Name and report type are always required; type "3" also
        // needs paydetail, and any other type needs a scheme. For example, type "1" with a scheme
        // and blank paydetail passes this check.
        if (StringUtils.isBlank(schemeName) || StringUtils.isBlank(referReport) || ("3".equals(referReport) && StringUtils.isBlank(payDetail))
            || (!"3".equals(referReport) && null == reportSchemeDy)) {
            this.getView().showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "CalApproveBillTplTips_20", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        // The name the form was opened with identifies the entry being edited. Its own row in the
        // parent is skipped, so saving an edit under the same name is not reported as a duplicate.
        String  schemeNameString = (String) getView().getFormShowParameter().getCustomParam("schemename");
        String chooseSchemeName = null;
        if (SWCStringUtils.isNotEmpty(schemeNameString)) {
            ILocaleString schemeNameLocal = (ILocaleString) SerializationUtils.deSerializeFromBase64(schemeNameString);
            chooseSchemeName = schemeNameLocal.toString();
        }
        for (DynamicObject schemeDy : schemeEntryEntity) {
            String schName = schemeDy.getString("schemename");
            if (StringUtils.equals(chooseSchemeName, schName)) {
                continue;
            }
            ApvViewDTO apvViewDTO = new ApvViewDTO();
            apvViewDTO.setReferreport(schemeDy.getString("referreport"));
            apvViewDTO.setSchemename(schemeDy.getString("schemename"));
            DynamicObject reportDy = schemeDy.getDynamicObject("reportscheme");
            if (reportDy != null) {
                Long reportId = reportDy.getLong("id");
                apvViewDTO.setReportscheme(reportId);
            }
            apvViewList.add(apvViewDTO);
        }
        for (ApvViewDTO apvViewDTO : apvViewList) {
            // Any other row with the entered name blocks the save. With rows "A" and "B" and "A"
            // being edited, entering "B" fails and keeping "A" passes.
            if (apvViewDTO.getSchemename().equals(schemeName)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                    "视图名称已存在，请修改。", "CalApproveBillTplTips_9", "swc-hsas-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }
    
    /**
     * 创建校验提示信息
     * @param isHide 是否隐藏错误提示
     * @param msg 错误信息
     * @param field 字段标识
     * @return
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        // isHide true gives a success tip with no text, which clears the field's warning; false
        // marks the field failed and shows msg.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }
    
    /**
     * 选择显示方案确认弹窗
     */
    private void selectSchemeConfirm() {
        // The callback id "selectScheme" is what confirmCallBack switches on to continue to
        // showSelectScheme.
        this.getView().showConfirm(ResManager.loadKDString(
            "引用后，审批单模板将复制引用当前报表显示方案的内容，且不受报表显示方案的变更所影响。报表显示方案变更后需手动更新审批单模板。确定继续？", "CalApproveBillTplTips_44", "swc-hsas-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("selectScheme"));
    }
    
    /**
     * 显示选择方案页面
     */
    private void showSelectScheme() {
        // Closing the list reports back under "selectSchemeClose". Its filters come from
        // ApproveBillTplService, built from the report type and the source scheme ids of the
        // parent's entries.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salaryrptdisplayschm", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectSchemeClose"));
        String referReport = this.getModel().getDataEntity().getString("referreport");
        DynamicObjectCollection schemeEntryEntity = (DynamicObjectCollection)this.getView().getParentView().getModel().getEntryEntity("schemeentryentity");
        List<Long> sourceSchemeIds = ApproveBillTplService.getSourceSchemeIds(schemeEntryEntity);
        List<QFilter> qFilters = ApproveBillTplService.getSchemeFilters(showParameter, this.getView(), referReport, sourceSchemeIds);
        // A null filter list means the list is not opened at all.
        if (null == qFilters) {
            return;
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }
    
    /**
     * 显示编辑页面
     */
    private void editPayDetail() {
        // Opens the pay-detail editor as a modal form. Its close callback uses the action id
        // "paydetail", which closedCallBack routes to setPayDetailContent.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_approvepaydetailedt");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "paydetail"));
        this.getView().showForm(parameter);
    }
    
    /**
     * 发放明细设置到界面
     * @param event
     */
    private void setPayDetailContent(ClosedCallBackEvent event) {
        @SuppressWarnings("unchecked")
        Map<String, String> returnMap = (Map<String, String>)event.getReturnData();
        // A null or empty map, for example when the editor is closed without confirming, leaves
        // the field unchanged.
        if (MapUtils.isEmpty(returnMap)) {
            return;
        }
        // Writes the "data" string straight onto the data entity, then refreshes the control with
        // updateView so the new text is shown.
        this.getModel().getDataEntity().set("paydetail", (String) returnMap.get("data"));
        getView().updateView("paydetail");
    }
    
}
