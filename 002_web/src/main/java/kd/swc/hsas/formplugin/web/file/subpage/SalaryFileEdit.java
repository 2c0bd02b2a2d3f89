/*
 * Runs the edit form of a salary file. It filters the lookup (F7) dialogs of its reference fields
 * and keeps dependent fields in step when employee, org, payrollregion, adminorg, isescrowstaff or
 * depemp change. It also guards save, post-audit save and tax-file save with checks that can
 * cancel the operation. Several checks ask the user to confirm; a Yes answer stores a flag in the
 * page cache and re-invokes the same operation, whose check then sees the flag and passes. After a
 * successful save the form builds and saves a pay-setting record for the file, saves the linked
 * tax file, and then refreshes or closes toward the parent view. The page cache also carries the
 * tax-file checkbox across operations, the values needed to undo a cancelled employee change, and
 * the afterconfirm flag that lets a confirmed close skip the unsaved-changes prompt.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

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

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileDBHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 人员薪资档案编辑插件
 * 对应元数据为hsas_salaryfile
 */
public class SalaryFileEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, MainOrgChangeListener {
    
    /**
     * Logs the business-data service request and reply, and the ids used by the uniqueness check.
     */
    private static final Log LOG = LogFactory.getLog(SalaryFileEdit.class);
    
    private static final String KEY_ADVYOOLBAR = "advtoolbar";
    private static final String KEY_EMPLOYEE = "employee";
    private static final String KEY_EMPPOSINFO = "empposinfo";
    private static final String KEY_PAYROLLGROUP = "payrollgroup";
    private static final String KEY_PAYROLLREGION = "payrollregion";
    private static final String KEY_SALARYCALCSTYLE = "salarycalcstyle";
    private static final String KEY_BSED = "bsed";
    /*employee值是否回显*/
    private static final String IS_SET_OLD_VALUE="isSetEmployeeToOldValue";
    /**
     * Callback id of the confirm shown when employee changes from an existing value;
     * confirmAfterChangePerson handles its answer.
     */
    private static final String CALLBACKID_MYMESSAGE = "callbackid";
    /*无引用业务数据*/
    private static final String CALLBACKID_BIZNOTUSE ="callback_HasNotUseBizData";
    /**
     * Callback ids of the effective-date confirms for save and for post-audit save. The first id
     * is also the page-cache key of the flag that lets validateBsedField pass once the user has
     * confirmed either one.
     */
    private static final String CALLBACKID_BEFOREEMPSTARTDATE ="callback_beforeEmpStartDate_save";
    private static final String CALLBACKID_BEFOREEMPSTARTDATEAUDIT ="callback_beforeEmpStartDate_saveafteraudit";
    /**
     * Callback id of the confirm raised by validateDepemp; the answer goes to
     * confirmAfterValidateDepemp.
     */
    private static final String CALLBACKID_VALIDATEDEPEMP ="callback_validateDepemp";
    /**
     * Page-cache flags written on a Yes answer so that the re-invoked post-audit save skips the
     * matching check; clearValidateDepempCache removes both.
     */
    private static final String IS_CONTINUE_BIZNOTUSE ="is_continue_biznotuse";
    private static final String IS_CONTINUE_VALIDATEDEPEMP ="is_continue_validateDepemp";
    /**
     * Callback ids of the confirm shown by checkConfirmPage for a payrollregion or org change; the
     * old value's id travels as the confirm's custom value.
     */
    private static final String CALLBACK_REGION = "callbackRegion";
    private static final String CALLBACK_ORG = "callbackOrg";

    /**
     * Registers this plugin for main-org change events when the entity declares a main-org field
     * and the form has that control, so afterChangeMainOrg runs on an org switch.
     */
    @Override
    public void initialize() {
        MainEntityType dataEntityType = getModel().getDataEntityType();
        String mainOrgKey=dataEntityType.getMainOrg();

        if (StringUtils.isNotEmpty(mainOrgKey)) {
            MainOrgEdit mainOrgEdit = (MainOrgEdit) this.getView().getControl(mainOrgKey);
            if (mainOrgEdit != null) {
                mainOrgEdit.addMainOrgChangeListener(this);
            }
        }
    }
    
    @Override
    public void beforeBindData(EventObject eventObject) {
        // The page cache holds the checkbox value saved by beforeDoOperation; only a stored "true"
        // is copied back into the model, and any other value leaves the model's own value in
        // place.
        String addtaxfilecheckbox = this.getView().getPageCache().get("addtaxfilecheckbox");
        if ("true".equals(addtaxfilecheckbox)) {
            this.getModel().setValue("addtaxfilecheckbox", addtaxfilecheckbox);
        }

        // 根据状态设置按钮的可见性
        opButtonControl();

        // The relation field is read-only on load; employeePropertyChanged enables it again once
        // an employee is picked.
        this.getView().setEnable(Boolean.FALSE, KEY_EMPPOSINFO);
        
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (!dataEntity.getBoolean("isescrowstaff")) {
            // 设置为否时，需要按钮禁用让他无法点击
            this.getView().setEnable(Boolean.FALSE, "isescrowstaff");
        }
        
        // Limits the empgroup lookup to the ids the permission helper returns for the hsas app.
        // This is a fixed filter set on the control, separate from the per-open filters added in
        // beforeF7Select.
        List<Long> empgoupIds = SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
        QFilter qFilter = new QFilter("id","in",empgoupIds);
        BasedataEdit empgoupEdit = (BasedataEdit) this.getControl("empgroup");
        empgoupEdit.setQFilter(qFilter);
        
        // A history view passes ishispage; setHisPage then overwrites the fields from the chosen
        // version.
        Boolean isHisPage = (Boolean)this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage != null && isHisPage) {
            setHisPage();
        }
        // Marks the model unchanged after the programmatic writes above, so beforeClosed does not
        // count them as user edits when it reads getDataChanged.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置薪资档案历史
     */
    private void setHisPage() {
        // Loads the version whose id comes in the salaryFileVid custom parameter and copies every
        // field returned by the entity metadata's getFields into the model. The writes sit between
        // beginInit and endInit, so no propertyChanged handler fires. The comma-joined list of the
        // same keys, for example "a,b,c" for three fields, is then passed to updateView to redraw
        // them. The fromPage marker is set on the show parameter, and cacheFormShowParameter keeps
        // it with the cached parameter.
        Object hisId = this.getView().getFormShowParameter().getCustomParam("salaryFileVid");
        SWCDataServiceHelper salaryFileHisHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "=", hisId);
        DynamicObject salaryFileHisObj = salaryFileHisHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"), new QFilter[] {idFilter});
        this.getModel().beginInit();
        Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
            getModel().setValue(prop.getKey(), salaryFileHisObj.get(prop.getKey()));
            if (sb.length() >= 1) {
                sb.append(',');
            }
            sb.append(prop.getKey());
        }
        this.getModel().endInit();
        this.getView().updateView(sb.toString());
        this.getView().getFormShowParameter().setCustomParam("fromPage", "fromHisAction");
        this.getView().cacheFormShowParameter();
    }

    /**
     * 根据操作状态控制按钮可见性
     */
    private void opButtonControl() {
        // In ADDNEW status the advanced toolbar and managingscopehbss are hidden. The tax-file
        // checkbox and its flex stay visible only when the region on the data allows tax
        // calculation and the user may add tax files. In any other status they are hidden and
        // advconap is made collapsible. SalaryTaxFileRelViewHelper.showOrHideTaxFile then runs for
        // every status.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.FALSE, KEY_ADVYOOLBAR);

            this.getView().setVisible(Boolean.FALSE, "managingscopehbss");
            // payrollregion.id is read straight from the data entity, so a form opened with a
            // preset region already decides the checkbox visibility here.
            long regionId = this.getModel().getDataEntity().getLong("payrollregion.id");
            boolean enableTaxCal = SalaryTaxFileRelViewHelper.enableTaxCal(regionId);
            boolean hasTaxFileAddPerm = SalaryTaxFileRelViewHelper.hasTaxFileAddPerm();
            if (!enableTaxCal || !hasTaxFileAddPerm) {
                //不包含个税算发薪或无个税档案新增权限时，将是否创建个税档案隐藏
                this.getView().setVisible(Boolean.FALSE, "addtaxfilecheckbox","addtaxfileflex");
            }
        } else {
            //查看、修改界面中个税档案不显示
            this.getView().setVisible(Boolean.FALSE, "addtaxfilecheckbox","addtaxfileflex");

            AdvContainer fileAdvconap = this.getView().getControl("advconap");
            fileAdvconap.setCollapseable(true);
        }
                
        //查看界面进入的时候，可能已经创建了关联的个税档案
        SalaryTaxFileRelViewHelper.showOrHideTaxFile(this.getView());
    }

    /**
     * Besides the base listeners, routes clicks on payrollgroup and the advanced toolbar to this
     * plugin, together with the lookup opening of nine reference fields. beforeF7Select adds
     * filters for six of them; org, adminorg and empgroup fall through to its default branch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {KEY_PAYROLLGROUP, KEY_ADVYOOLBAR});

        BasedataEdit empPosOrgRel=this.getView().getControl(KEY_EMPPOSINFO);
        empPosOrgRel.addBeforeF7SelectListener(this);

        OrgEdit orgEdit = (OrgEdit)this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);

        BasedataEdit adminOrg = (BasedataEdit)this.getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);


        BasedataEdit payrollGroup = (BasedataEdit)this.getView().getControl(KEY_PAYROLLGROUP);
        payrollGroup.addBeforeF7SelectListener(this);

        BasedataEdit empgroup=(BasedataEdit)this.getControl("empgroup");
        empgroup.addBeforeF7SelectListener(this);
        
        BasedataEdit payRollRegion =(BasedataEdit)this.getControl(KEY_PAYROLLREGION);
        payRollRegion.addBeforeF7SelectListener(this);
        
        BasedataEdit salaryCalcStyle=(BasedataEdit)this.getControl(KEY_SALARYCALCSTYLE);
        salaryCalcStyle.addBeforeF7SelectListener(this);
        
        BasedataEdit depEmp = (BasedataEdit)this.getControl("depemp");
        depEmp.addBeforeF7SelectListener(this);
        
        /* 过滤不可用计薪人员 */
        BasedataEdit employee = (BasedataEdit)this.getControl(KEY_EMPLOYEE);
        employee.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Copies the tax-file checkbox into the page cache before every operation, so
        // afterDoOperation can write it back into the model once the operation has run.
        this.getView().getPageCache().put("addtaxfilecheckbox", this.getModel().getDataEntity().getString("addtaxfilecheckbox"));
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "save":
                // The save checks run in this order, and the first one that fails cancels and
                // returns. First the effective date is checked against depemp, which may ask to
                // confirm. Next comes uniqueness of employee, org, payroll group and region. Last,
                // the tax-file form is checked when its checkbox is ticked.
                if(!this.validateBsedField()){
                    args.setCancel(true);
                    return;
                }
                if(!validatePartTimeCombineField()){
                    args.setCancel(true);
                    return;
                }
                if (this.getModel().getDataEntity().getBoolean("addtaxfilecheckbox")) {
                    if (!SalaryTaxFileRelViewHelper.standardValidate(this.getView())) {
                        args.setCancel(true);
                        return;
                    }
                    // Saves the tax file with file id 0 and mode 1 ahead of the salary-file save;
                    // after a successful save, afterDoOperation calls it again with the saved id
                    // and mode 3. A failed result here cancels the salary-file save.
                    BaseResult<DynamicObject> result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), 0L, 1, true);
                    if (!result.isSuccess()) {
                        this.getView().showErrorNotification(result.getMessage());
                        args.setCancel(true);
                        return;
                    }
                }
                
                DynamicObject salaryFileDyobj = this.getModel().getDataEntity();
                // Copies the person of the chosen employee into the file's own person field, so
                // the saved record carries the person that addNewPaySalarySetting later reads as
                // person.id.
                salaryFileDyobj.set("person", salaryFileDyobj.get("employee.person"));
                break;
            case "saveafteraudit":
                // The three post-audit checks do not return early; each is evaluated and any
                // failure cancels. validateBizData and validateDepemp can each open a confirm
                // whose Yes answer re-invokes this operation with a page-cache flag set.
                if(!this.validateBsedField()){
                    args.setCancel(true);
                }

                if (!validateBizData()) {
                    args.setCancel(true);
                }

                if (!validateDepemp()) {
                    args.setCancel(true);
                }
                // Forwards the form's status custom parameter to the operation options under
                // pageStatus, for the operation side to read.
                operate.getOption().setVariableValue("pageStatus",
                    (String) this.getView().getFormShowParameter().getCustomParam("status"));
                break;
            case "savetaxfile":
                // Saves only the tax file for an existing salary file. The file id comes from the
                // salaryFileId custom parameter, or from the page cache when the parameter is
                // missing or 0. With neither, an error is shown and the method returns.
                if (!SalaryTaxFileRelViewHelper.standardValidate(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                
                Long salaryFileId = (Long) this.getView().getFormShowParameter().getCustomParam("salaryFileId");
                if (salaryFileId == null || Long.valueOf(0L).equals(salaryFileId)) {
                    String salaryFileIdStr = this.getView().getPageCache().get("salaryFileId");
                    if (salaryFileIdStr == null) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("人员薪资档案信息没有找到。", "SalaryFileTaxAddNewPlugin_11", "swc-hsas-formplugin"));
                        return;
                    }
                    
                    salaryFileId = Long.valueOf(salaryFileIdStr);
                }
                
                // Mode 3 with an existing id. On success the saved tax file is handed to the
                // parent, afterconfirm is set so beforeClosed skips the prompt, and the form
                // closes. On failure the operation is cancelled, and the message is shown as a tip
                // when the result allows continuing, otherwise as an error.
                BaseResult<DynamicObject> result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(),
                    salaryFileId.longValue(), 3, true);
                if (result.isSuccess()) {
                    this.getView().returnDataToParent(result.getData());
                    this.getView().getPageCache().put("afterconfirm", "true");
                    this.getView().close();
                } else {
                    args.setCancel(true);
                    
                    if (result.isContinue()) {
                        this.getView().showTipNotification(result.getMessage());
                    } else {
                        this.getView().showErrorNotification(result.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验是否有无引用业务数据，避免漏算
     */
    private boolean validateBizData() {
        // Returns true at once when the user already confirmed through CALLBACKID_BIZNOTUSE, or
        // when paystatus is not "0". It sends the file's boid and its bsed/bsled range to the hsas
        // IBizDataService validateBizDataNotUse service, logging request and reply, and reads the
        // boolean isHasNotUseBizData from the returned map. A true value shows an OK/Cancel
        // confirm with both dates as yyyy-MM-dd and returns false, so the current post-audit save
        // is cancelled until confirmAfterBizNotUse gets the answer.
        SWCPageCache pageCache = new SWCPageCache(getView());
        Boolean isContinueBiznotuse = pageCache.get(IS_CONTINUE_BIZNOTUSE, Boolean.class);
        if(isContinueBiznotuse !=null && isContinueBiznotuse){
            return true;//用户已确认继续
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        String payStatus = dataEntity.getString("paystatus");
        if(!"0".equals(payStatus)){
            return true;
        }
        Date bsed = dataEntity.getDate("bsed");
        Date bsled = dataEntity.getDate("bsled");
        
        Map<String, Object> param = new HashMap<>(16);
        param.put("fileId", dataEntity.getLong("boid"));
        param.put("bsed", bsed);
        param.put("bsled", bsled);
        LOG.info(String.valueOf(JSON.toJSON(param)));
        Map<String,Object> result = (Map<String,Object>)SWCMServiceUtils.invokeSWCService("hsas","IBizDataService","validateBizDataNotUse",
                new Object[]{param});
        LOG.info(String.valueOf(JSON.toJSON(result)));
        boolean isHasNotUseBizData = (boolean)result.get("isHasNotUseBizData");
        if (isHasNotUseBizData) {
            // 该薪资档案在 {0} 至 {1} 内存在未被消费的非循环的业务数据，将会导致业务数据无
            // 法算薪，是否继续？
            String msg = ResManager.loadKDString("该薪资档案在 {0} 至 {1} 内存在非循环的业务数据未被消费，将会导致业务数据无法算薪，是否继续？", "SalaryFileEdit_5", "swc-hsas-formplugin",
                new Object[] {SWCDateTimeUtils.format(bsed,"yyyy-MM-dd"),SWCDateTimeUtils.format(bsled,"yyyy-MM-dd")});
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_BIZNOTUSE, this));
            return false;
        }else {
            return true;
        }
    }
    
    /**
     * 存在算薪中的关联组织团队信息时，提示用户是否继续保存
     * @return true-校验通过
     */
    private boolean validateDepemp() {
        // A confirmed flag lets the check pass once: both continue flags are cleared and true is
        // returned, so the next post-audit save asks again. As in validateBizData, only paystatus
        // "0" is checked.
        SWCPageCache pageCache = new SWCPageCache(getView());
        Boolean validateDepemp = pageCache.get(IS_CONTINUE_VALIDATEDEPEMP, Boolean.class);
        if(validateDepemp !=null && validateDepemp){
            clearValidateDepempCache();
            return true;//用户已确认继续
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        String payStatus = dataEntity.getString("paystatus");
        if(!"0".equals(payStatus)){
            return true;
        }
        Long boid = dataEntity.getLong("boid");
        Date bsed = dataEntity.getDate("bsed");
        Date bsled = dataEntity.getDate("bsled");
        
        // Finds the file's relation records (matched by boid) with an entry whose pay period
        // overlaps the file's range: the entry starts no later than bsled and ends no earlier than
        // bsed. For example, an entry ending the day before bsed does not match, while one ending
        // on bsed does.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrel");
        QFilter fileIdFilter = new QFilter("salaryfile","=",boid);
        QFilter bsedFilter = new QFilter("entryentity.paystartdate","<=",bsled);
        QFilter bsledFilter = new QFilter("entryentity.payenddate",">=",bsed);
        DynamicObject[] dmpEmpDys = helper.query("entryentity,entryentity.workrole,entryentity.workrole.number", new QFilter[] {fileIdFilter,bsedFilter,bsledFilter});
        String intervalMsg = ResManager.loadKDString("，", "SalaryFileEdit_7", "swc-hsas-formplugin");
        // With no overlapping record there is nothing to warn about. The flags are cleared here
        // too, which also drops a business-data confirmation used by validateBizData in the same
        // run.
        if(dmpEmpDys == null || dmpEmpDys.length < 1) {
        	clearValidateDepempCache();
            return true;
        }else{
        	StringBuilder sb = new StringBuilder();
        	// Joins the workrole number of each entry of every matched record with the localized
        	// separator, for example "R1，R2" for two entries; the text fills the third placeholder
        	// of the confirm.
        	for(DynamicObject biz : dmpEmpDys) {
        		DynamicObjectCollection entryentity = biz.getDynamicObjectCollection("entryentity");
        		for(DynamicObject entry : entryentity) {
        			if(sb.length() >= 1) {
        				sb.append(intervalMsg);
                    }
                    sb.append(entry.getString("workrole.number"));
        		}
        	}
            String msg = ResManager.loadKDString("{0} 至 {1} 存在算薪中的关联组织团队信息 {2}，保存后关联组织团队信息将无法用于算薪，是否继续？", "SalaryFileEdit_6", "swc-hsas-formplugin",
                new Object[] {SWCDateTimeUtils.format(bsed,"yyyy-MM-dd"),SWCDateTimeUtils.format(bsled,"yyyy-MM-dd"),sb.toString()});
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_VALIDATEDEPEMP, this));
            return false;
        }

    }

    /**
     * Removes both continue flags, so the next post-audit save runs validateBizData and
     * validateDepemp from scratch.
     */
    private void clearValidateDepempCache() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.remove(IS_CONTINUE_BIZNOTUSE);
        pageCache.remove(IS_CONTINUE_VALIDATEDEPEMP);
    }

    /**
     * 保存之前校验“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”四个字段值唯一
     * @return   true-校验通过
     */
    private boolean validatePartTimeCombineField() {
        // Reads the four ids that must be unique together and asks SalaryFileDBHelper whether the
        // combination is free, passing the file's own id as well. A clash shows an error and
        // returns false, which cancels the save.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long id = dataEntity.getLong("id");
        Long personId = dataEntity.getLong("employee.id");
        Long orgId = dataEntity.getLong("org.id");

        // payrollgroup can be held as a loaded object or as a bare Long id; any other value,
        // including null, leaves the id at 0.
        Long payRollGroupId = 0L;
        Object payrollgroupObj = dataEntity.get("payrollgroup");
        if (payrollgroupObj instanceof DynamicObject) {
            payRollGroupId = ((DynamicObject)payrollgroupObj).getLong("id");
        } else if (payrollgroupObj instanceof Long) {
            payRollGroupId = (Long)payrollgroupObj;
        }

        Long payRollRegionId = dataEntity.getLong("payrollregion.id");

        LOG.info("validatePartTimeCombineField,personId={},orgId={},payRollGroupId={},payRollRegionId={}", personId,
            orgId, payRollGroupId, payRollRegionId);
        if(!SalaryFileDBHelper.getInstance().validateSalaryfileUnique(personId, orgId, payRollGroupId, payRollRegionId, id)) {
            LOG.info("validatePartTimeCombineField,personId={},orgId={},payRollGroupId={},payRollRegionId={}", personId,
                orgId, payRollGroupId, payRollRegionId);
            this.getView().showErrorNotification(ResManager.loadKDString("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。",
                "SalaryFileTaxAddNewPlugin_25", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Writes the cached tax-file checkbox back inside beginInit/endInit, so restoring it after
        // an operation fires no propertyChanged and does not reach propertyOfSalaryChanged.
        this.getModel().beginInit();
        this.getModel().setValue("addtaxfilecheckbox", this.getView().getPageCache().get("addtaxfilecheckbox"));
        this.getModel().endInit();

        FormOperate operate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        switch (args.getOperateKey()) {
            // After the edit operation the relation field is hidden and bsled cannot be edited.
            case "edit":
                // 查看页面进入的编辑
                this.getView().setVisible(Boolean.FALSE, new String[] {"empposinfo"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"bsled"});
                break;
            case "save":
            {
                // Post-save steps run only on a successful result. First the pay setting is
                // created, and afterSaveDoOperation throws on failure. Then the linked tax file is
                // saved with the new id in mode 3. A tax-file failure flips the operation result
                // to failed, shows the message and skips the close or refresh below.
                if(null != operationResult && operationResult.isSuccess()) {

                    afterSaveDoOperation();

                    //保存个税档案关联数据
                    long salaryFileId = this.getModel().getDataEntity().getLong("id");
                    
                    BaseResult<DynamicObject> result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), salaryFileId, 3, false);
                    if(!result.isSuccess()) {
                        operationResult.setSuccess(false);
                        operationResult.setMessage(result.getMessage());
                        this.getView().showErrorNotification(result.getMessage());
                        break;
                    }

                    String customStatus = (String) getView().getFormShowParameter().getCustomParam("customStatus");
                    // When opened with customStatus ADDNEW, the new id goes back to the parent and
                    // the form closes, with afterconfirm set so beforeClosed lets it go without
                    // the prompt. Otherwise the parent preview is refreshed, and updatePreview
                    // passes the newPkId option value if the operation set one.
                    if ("ADDNEW".equals(customStatus)) {
                        this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
                        this.getView().getPageCache().put("afterconfirm", "true");
                        this.getView().close();
                    } else {
                        //刷新父表单，右侧详情
                        if (this.getView().getParentView() != null) {
                            SalaryFileUtils.refreshSalaryFilePreview(this.getView().getParentView(), this.getView());
                        }
                        Object salaryFileVidNew = operate.getOption().getVariableValue("newPkId",null);
                        updatePreview(salaryFileVidNew);
                    }
                }
                break;
            }
            case "saveafteraudit":
                // Refreshes the parent preview and its right-hand detail page, then refreshes the
                // parent with the new version id from the newPkId option.
                if(null != operationResult && operationResult.isSuccess()){
                    SalaryFileUtils.refreshSalaryFilePreview(this.getView().getParentView(), this.getView());
                    //刷新台账右侧详情页
                    SalaryFileUtils.refreshSalaryFileRightPage(this.getView().getParentView(), this.getView(), args.getOperateKey());
                    Object salaryFileVidNew = operate.getOption().getVariableValue("newPkId",null);
                    updatePreview(salaryFileVidNew);
                }
                break;
            case "modifyafteraudit":
                // After modifyafteraudit the isescrowstaff checkbox is editable only while it
                // holds true.
                setFieldEnable();
                break;
            case "audit": {
                // When an audit message contains the filecertwarn marker and the validation result
                // is successful, the marker is removed; otherwise the message is left as it is.
                String message = operationResult.getMessage();
                if(SWCStringUtils.isNotEmpty(message) && message.contains("filecertwarn")){
                    ValidateResultCollection validateResult=args.getOperationResult().getValidateResult();
                    if(validateResult.isSuccess()){
                        String result = message.replace("filecertwarn", "");
                        operationResult.setMessage(result);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Collects the pay-setting save result into a fresh OperationResult that starts as a success
     * for one bill. It reserves a new id for the hsas_paysetting record and builds the record for
     * the saved file. A failure collected by addNewPaySalarySetting is thrown as KDBizException
     * with the collected message.
     */
    private void afterSaveDoOperation() {
        LOG.info("SalaryTaxFileRelViewHelper.afterSaveDoOperation...00000......");
        OperationResult validateOperationResult = new OperationResult();
        validateOperationResult.setSuccess(true);
        validateOperationResult.setBillCount(1);
        long salaryFileId = this.getModel().getDataEntity().getLong("id");
        //薪资支付方式自动生成
        Long paySettingId = ORM.create().genLongId("hsas_paysetting");
        //创建薪资支付方式
        addNewPaySalarySetting(paySettingId, salaryFileId, validateOperationResult);
        LOG.info("SalaryTaxFileRelViewHelper.afterSaveDoOperation...11111......");
        if (!validateOperationResult.isSuccess()) {
            throw new KDBizException(validateOperationResult.getMessage());
        }
    }

    /**
     * 根据薪资档案生成薪资支付方式单据并保存
     * @param pkId 薪资支付方式单据主键id
     * @param salaryFileId 档案id
     * @param validateOperationResult 收集保存错误信息的结果
     */
    private void addNewPaySalarySetting(Long pkId, Long salaryFileId, OperationResult validateOperationResult) {
        //查询单据信息
        DynamicObject salaryFile = PaySalarySettingHelper.querySalaryFileInfoById(salaryFileId);
        //"核算国家"
        Long countryId = salaryFile.getLong("payrollregion.id");
        //"薪资核算组"
        long groupId = salaryFile.getLong("payrollgroup.id");
        //获取薪资核算组币别
        DynamicObject calCurrency=PaySalarySettingHelper.getSalaryFileCalCurrency(groupId);
        
        // Gathers the inputs from the stored file: the rule enabled for its org and region, the
        // bank cards of its person, the person range and the payroll group's currency. The empty
        // hsas_paysetting object gets a reference to the file, the reserved id and default field
        // values, and then UpdateCoverStrategy fills it. When the strategy returns false, nothing
        // is saved and the result stays successful. Otherwise the object is saved with the
        // firstsave and ignore_validator options and any errors are copied into
        // validateOperationResult.
        DynamicObject paySettingRule=PaySalarySettingHelper.getAuditAndEnableData(salaryFile.getLong("org.id"), countryId);
        Long personId = salaryFile.getLong("person.id");
        //查询人员所有关联的银行卡数据
        List<DynamicObject> perBankCardList=PaySalarySettingHelper.queryBankCardAllInfoByPersonId(personId);
        //人员范围
        PersonRangeDTO personRangeDTO =PaySalarySettingHelper.getPersonFileInfo(personId, salaryFile);
        //薪资支付方式
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_paysetting");
        DynamicObject paySalarySettingObj = serviceHelper.generateEmptyDynamicObject();
        //分录
        DynamicObjectCollection paySettingEntryDyCollection = paySalarySettingObj.getDynamicObjectCollection("entryentity");
        
        // The file reference is an object holding only the file's id, built by
        // genEmptyDyobjWithPkId.
        paySalarySettingObj.set("salaryfile", genEmptyDyobjWithPkId("hsas_salaryfile", salaryFileId));
        //设置ID
        paySalarySettingObj.set("id",pkId);
        
        paySalarySettingObj.set("entryentity", paySettingEntryDyCollection);
        //默认值
        setDyobjDefVal(paySalarySettingObj, "hsas_paysetting");
        
        UpdatePaySettingDTO updatePaySetting = new UpdatePaySettingDTO(false, salaryFile, paySalarySettingObj, UpdatePaySettingEnum.UPDATE_COVER, paySettingRule, perBankCardList,calCurrency);
        updatePaySetting.setPersonRange(personRangeDTO);
        //设置薪资项目
        Set<Long> groupIdSet =new HashSet<>(16);
        groupIdSet.add(groupId);
        // Builds the payroll-group-to-items map for the single group id and reads the entry for
        // that group back out.
        updatePaySetting.setSalaryItem(PaySalarySettingHelper.getPayRollGroupAndItemMap(groupIdSet).get(groupId));
        //组装薪资支付方式
        ErrorResultObserver observer = new ErrorResultObserver();
        UpdateCoverStrategy strategy = new UpdateCoverStrategy(observer);
        // The DTO carries the file, the target object, the UPDATE_COVER mode, the rule, the bank
        // cards and the currency; the boolean result decides whether anything is saved.
        boolean isUpdate = strategy.strategyMethod(updatePaySetting);
        if (!isUpdate) {
            return;
        }
        //保存
        OperateOption option = OperateOption.create();
        //标识第一次新增薪资支付方式
        option.setVariableValue("firstsave","true");
        // firstsave marks this as the first pay-setting save for the file; ignore_validator is
        // passed as "1" to the save operation.
        option.setVariableValue("ignore_validator", "1");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // localInvokeOperation runs the save operation on the one built object here, not through a
        // form view.
        OperationResult operationResult = opImpl
                .localInvokeOperation("save", new DynamicObject[] { paySalarySettingObj }, option);
        //错误信息
        collectOperationResult(validateOperationResult, operationResult);
    
    }
    
    /**
     * Copies only a failed result: the target is marked failed and each error or validation info
     * is added as an OperateErrorInfo. The message is copied when it is not empty, replacing any
     * earlier one. A successful result leaves the target untouched.
     */
    private void collectOperationResult( OperationResult validateOperationResult, OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            validateOperationResult.setSuccess(false);
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                validateOperationResult.addErrorInfo((OperateErrorInfo) operateInfo);
            }
            String msg=operationResult.getMessage();
            if(!SWCStringUtils.isEmpty(msg)) {
                validateOperationResult.setMessage(msg);
            }
        }
    
    }

    /**
     * Builds an empty object of the given entity with only its id set, used here as a reference to
     * an existing record.
     */
    private DynamicObject genEmptyDyobjWithPkId(String entityId, Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
        dyobj.set("id", pkId);
        return dyobj;
    }
    
    /**
     * Walks all fields of the entity type and fills the object. Fields whose parent is entryentity
     * are skipped, create and modify dates get the current time, and creator and modifier get the
     * current user id. Any other FieldProp gets its declared default. Because of the else-if
     * order, a field matched by the date or user checks never takes the generic default;
     * properties that are none of these are left as they are.
     */
    private void setDyobjDefVal(DynamicObject dyobj, String entityId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        allFields.forEach((fieldKey, dp) -> {
            // 分录字段不处理
            if ("entryentity".equals(dp.getParent().getName())) {
                return;
            }
            // 创建时间 修改时间
            if ((dp instanceof CreateDateProp)|| (dp instanceof ModifyDateProp)) {
                dyobj.set(fieldKey, new Date());
            }
            // 创建人 修改人
            else if ((dp instanceof CreaterProp)|| (dp instanceof ModifierProp)) {
                dyobj.set(fieldKey, RequestContext.get().getUserId());
            }
            // 其他字段
            else if (dp instanceof FieldProp) {
                dyobj.set(fieldKey, ((FieldProp)dp).getDefValue());
            }
        });
    }
    
    private void setFieldEnable() {
        // 按当前值设置“isescrowstaff”是否可编辑
        this.getView().setEnable((Boolean) this.getModel().getValue("isescrowstaff"), "isescrowstaff");
    }
    
    /**
     * 刷新父页面
     *
     * @param salaryFileVidNew
     */
    private void updatePreview(Object salaryFileVidNew) {
        // Runs refresh on the parent view with afterSaveOrChange set and, when known, the new
        // version id as a string, then calls sendFormAction for the parent view. Without a parent
        // nothing is done.
        IFormView view = this.getView();
        OperateOption opParam = OperateOption.create();
        opParam.setVariableValue("afterSaveOrChange", "true");
        if(salaryFileVidNew != null){
            opParam.setVariableValue("salaryFileVidNew", String.valueOf(salaryFileVidNew));
        }
        if (view.getParentView() != null) {
            view.getParentView().invokeOperation("refresh", opParam);
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * A new main org invalidates the payroll group, which openPayrollGroup filters by org. It is
     * cleared on the data entity directly, so no propertyChanged fires, and the field is redrawn.
     */
    @Override
    public void afterChangeMainOrg(AfterChangeMainOrgEventArgs afterChangeMainOrgEventArgs) {
        this.getModel().getDataEntity().set("payrollgroup", null);
        this.getView().updateView("payrollgroup");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first row of the change set is used.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        
        switch (fieldKey) {
            case KEY_EMPLOYEE: {
                // A present IS_SET_OLD_VALUE marker means confirmAfterChangePerson is restoring
                // the previous employee. The marker is removed and the handler returns, so no new
                // confirm is shown and the tax-file helper below is not called.
                if(this.getPageCache().get(IS_SET_OLD_VALUE)!=null) {
                    this.getPageCache().remove(IS_SET_OLD_VALUE);
                    return;
                }
                employeePropertyChanged(newValue, oldValue);
                break;
            }
            case "org":
                // org and payrollregion share checkConfirmPage; the flag chooses the callback id
                // and so which field Cancel restores.
                checkConfirmPage(oldValue,true);
                break;
            case "isescrowstaff":
                clickIsEscrowStaff();
                break;
            case "adminorg":
                changeAdminOrg(args);
                break;
            case "payrollregion":
                checkConfirmPage(oldValue,false);
                break;
            case "depemp":
                onDepEmpPropertyChanged(args);
                break;
            case ("bsed"):
                break;
            default:
                break;
        }
        // Reached for every field except the restored-employee case above, so the tax-file helper
        // sees the same change.
        SalaryTaxFileRelViewHelper.propertyOfSalaryChanged(this.getView(), fieldKey, newValue, oldValue);
    }
    
    /**
     * The new depemp value drives three dependents in this order: relation record, admin org with
     * effective date, and managing scope. A cleared value clears the first two and bsed but leaves
     * managingscope as it is.
     */
    private void onDepEmpPropertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
        
        // 设置挂靠关系
        setEmpPosOrgRelValue(newValue);
        
        // 设置行政组织
        setAdminOrgValue(newValue);
        
        // 设置业务归属组织
        setManagingScope(newValue);
    }
    
    /**
     * adminorg takes the depemp's admin org only when the permission helper returns no set or a
     * set containing that org; otherwise it is cleared. bsed takes the depemp startdate in both
     * cases. Example: with a permitted set {1, 2} and admin org 3, adminorg is cleared while bsed
     * still becomes the start date.
     */
    private void setAdminOrgValue(DynamicObject newValue) {
        if (newValue == null) {
            this.getModel().setValue("adminorg", null);
            // 清空生效日期
            this.getModel().setValue("bsed", null);
        } else {
            Long adminOrgId = newValue.getLong("adminorg.id");
            Set<Long> permOrgIds =
                SalaryFilePermissionHelper.getOrgIdsByPermissionId("47156aff000000ac");
            if (permOrgIds != null && !permOrgIds.contains(adminOrgId)) {
                this.getModel().setValue("adminorg", null);
            } else {
                this.getModel().setValue("adminorg", adminOrgId);
            }
            
            this.getModel().setValue("bsed", newValue.getDate("startdate"));
        }
    }
    
    /**
     * Looks up the current-version relation-history record with datastatus "1" for the chosen
     * depemp and stores the first one's primary key in empposinfo. A depemp without an employee,
     * or a query that finds nothing, leaves the field as it was; a cleared depemp clears it.
     */
    private void setEmpPosOrgRelValue(DynamicObject newValue) {
        if (newValue == null) {
            this.getModel().setValue(KEY_EMPPOSINFO, null);
            return;
        }
        
        long depEmpId = newValue.getLong("id");
        long employeeId = newValue.getLong("employee.id");
        if (employeeId == 0) {
            return;
        }
        
        SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter depEmpIdFilter = new QFilter("depemp.id", "=", depEmpId);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] empPosOrgs = empPosOrgRelHr.query(new QFilter[]{depEmpIdFilter, isCurrentVersionFilter, dataStatusFilter});
        if (empPosOrgs != null && empPosOrgs.length > 0) {
            this.getModel().setValue(KEY_EMPPOSINFO, empPosOrgs[0].getPkValue());
        }
    }

    /**
     * Asks before payroll group and calc style are cleared, but only when at least one of them is
     * set and there was an old value. A first choice, or a change while both are empty, goes
     * through silently. The old value's id, as text, rides on the confirm's custom value so
     * confirmAfterModify can put it back on Cancel; a null id gives an empty string.
     */
    private void checkConfirmPage(Object oldValue,boolean isOrg) {
        Object payrollgroup = this.getModel().getDataEntity().get(KEY_PAYROLLGROUP);
        Object salaryCalcStyle = this.getModel().getDataEntity().get(KEY_SALARYCALCSTYLE);

        boolean condition = (null == payrollgroup && null == salaryCalcStyle)||(null == oldValue);
        if (condition) {
            return;
        }
        Object regionId = ((DynamicObject)oldValue).get("id");
        String customValue = "";
        if(regionId != null){
            customValue = String.valueOf(regionId);
        }
        // 更改后，会清空“薪资核算组”、“算发薪方式”，是否继续？
        String tips=ResManager.loadKDString("更改后，会清空“薪资核算组”、“算发薪方式”，是否继续？",
                "SalaryFileAddNewPlugin_5", "swc-hsas-formplugin");
        if(isOrg) {
            this.getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACK_ORG), null, customValue);
        }else {
            this.getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACK_REGION), null, customValue);
        }
        
    }

    /**
     * Replacing an existing employee stores the old employee id and the current depemp, relation,
     * managing scope, admin org, number, bsed and tax-file checkbox in the page cache, then asks
     * the user; confirmAfterChangePerson clears or restores those fields. When there was no old
     * value, no confirm is shown and nothing is cleared.
     */
    private void employeePropertyChanged(Object newValue, Object oldValue) {
        
        // 设置挂靠关系为可编辑
        this.getView().setEnable(Boolean.TRUE, new String[] {KEY_EMPPOSINFO});
        
        if (oldValue != null) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("employee", ((DynamicObject) oldValue).getLong("id"));
            DynamicObject fileDy = this.getModel().getDataEntity();
            pageCache.put("depempId", fileDy.getLong("depemp.id"));
            pageCache.put("empposinfoId", fileDy.getLong("empposinfo.id"));
            pageCache.put("managingscopeId", fileDy.getLong("managingscope.id"));
            
            pageCache.put("adminorgId", fileDy.getLong("adminorg.id"));
            
            pageCache.put("number", fileDy.getString("number"));
            pageCache.put("bsed", fileDy.getDate("bsed"));
            pageCache.put("addTaxFileCheckbox", this.getModel().getDataEntity().getString("addtaxfilecheckbox"));
            
            this.getView().showConfirm(
                ResManager.loadKDString("更改计薪人员，会清空“主要岗位”、“挂靠行政组织”和“生效日期”，是否继续？",
                    "SalaryFileAddNewPlugin_0",
                    "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,  new ConfirmCallBackListener(CALLBACKID_MYMESSAGE, this));
            
            return;
        }
    }
    
    /**
     * Dispatches each confirm answer by callback id after the base class has handled it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch(messageBoxClosedEvent.getCallBackId()) {
            case CALLBACKID_MYMESSAGE:
                confirmAfterChangePerson(messageBoxClosedEvent.getResult());
                break;
            // Yes on the unsaved-changes prompt sets afterconfirm so beforeClosed passes once, and
            // the model is marked unchanged before close is invoked again.
            case "continue_close":{
                if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("close");
                }
                break;
            }
            case CALLBACK_REGION:
                confirmAfterModify(messageBoxClosedEvent,false);
                break;
            case CALLBACK_ORG:
                confirmAfterModify(messageBoxClosedEvent,true);
                break;
            case "VALUE_NOT_SAME_TIPS":
                messageBoxClosedEvent.getCustomVaule();
                break;
            case CALLBACKID_BIZNOTUSE:
                confirmAfterBizNotUse(messageBoxClosedEvent);
                break;
            case CALLBACKID_BEFOREEMPSTARTDATE:
                confirmAfterBeforeEmpStartDate(messageBoxClosedEvent);
                break;
            case CALLBACKID_BEFOREEMPSTARTDATEAUDIT:
                confirmAfterBeforeEmpStartDate(messageBoxClosedEvent);
                break;
            case CALLBACKID_VALIDATEDEPEMP:
            	confirmAfterValidateDepemp(messageBoxClosedEvent);
            	break;
             
            default:
                break;
        }
    }
    
    /**
     * Yes sets the depemp flag and re-runs the post-audit save, where validateDepemp passes and
     * clears both flags; any other answer clears them straight away.
     */
    private void confirmAfterValidateDepemp(MessageBoxClosedEvent messageBoxClosedEvent) {
    	if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(IS_CONTINUE_VALIDATEDEPEMP, Boolean.TRUE);
            this.getView().invokeOperation("saveafteraudit");
		}else {
			clearValidateDepempCache();
		}
    }

	/**
	 * Yes sets the business-data flag and re-runs the post-audit save; any other answer does
	 * nothing, and the earlier operation stays cancelled.
	 */
	private void confirmAfterBizNotUse(MessageBoxClosedEvent messageBoxClosedEvent) {
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(IS_CONTINUE_BIZNOTUSE, Boolean.TRUE);
            this.getView().invokeOperation("saveafteraudit");
        }
    }

    /**
     * Both effective-date callbacks set the same flag, so validateBsedField passes on the re-run;
     * the callback id then picks whether save or saveafteraudit is invoked.
     */
    private void confirmAfterBeforeEmpStartDate(MessageBoxClosedEvent messageBoxClosedEvent) {
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (CALLBACKID_BEFOREEMPSTARTDATE.equals(callBackId)){
                this.getView().invokeOperation("save");
            }else if(CALLBACKID_BEFOREEMPSTARTDATEAUDIT.equals(callBackId)){
                this.getView().invokeOperation("saveafteraudit");
            }
        }
    }

    /**
     * Cancel restores the cached values. The form is refreshed first, and the IS_SET_OLD_VALUE
     * marker is set so propertyChanged ignores the employee write below. Each cached id or date is
     * then written back and redrawn. Any other answer clears empposinfo, depemp, managingscope,
     * adminorg and bsed.
     */
    private void confirmAfterChangePerson(MessageBoxResult result) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        
        if (result == MessageBoxResult.Cancel) {
            //取消返回原值
            this.getView().invokeOperation("refresh");
            this.getPageCache().put(IS_SET_OLD_VALUE, "true");
            this.getModel().setValue("employee", pageCache.get("employee", Long.class));
            this.getModel().setValue("addtaxfilecheckbox", pageCache.get("addTaxFileCheckbox", Boolean.class));
            // depemp is restored before the fields it drives, because its change handler rewrites
            // empposinfo, adminorg, bsed and managingscope; the cached values written after it
            // take effect last.
            this.getModel().setValue("depemp", pageCache.get("depempId", Long.class));
            this.getModel().setValue("empposinfo", pageCache.get("empposinfoId", Long.class));
            this.getModel().setValue("managingscope", pageCache.get("managingscopeId", Long.class));
            this.getModel().setValue("adminorg", pageCache.get("adminorgId", Long.class));
            this.getModel().setValue("bsed", pageCache.get("bsed", Date.class));
            this.getView().updateView("managingscope");
            this.getView().updateView("managingscopehbss");
            this.getView().updateView("depemp");
            this.getView().updateView("adminorg");
            this.getView().updateView("bsed");
        } else {
            // 清空岗位、挂靠行政组织和生效日期等字段
            this.getModel().setValue("empposinfo", null);
            this.getModel().setValue("depemp", null);
            this.getModel().setValue("managingscope", null);
            this.getModel().setValue("adminorg", null);
            this.getModel().setValue("bsed", null);
            this.getView().updateView("managingscope");
            this.getView().updateView("managingscopehbss");
            this.getView().updateView("depemp");
            this.getView().updateView("adminorg");
            this.getView().updateView("bsed");
        }
    }
    
    /**
     * Cancel writes the old id from the confirm's custom value back into org or payrollregion
     * inside beginInit/endInit, so checkConfirmPage is not triggered again, and redraws both
     * fields. Any other answer clears payrollgroup, salarycalcstyle and paystatus on the data
     * entity directly, without change events, and redraws them together with paysubject.
     */
    private void confirmAfterModify(MessageBoxClosedEvent event, boolean isOrg) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            // 取消
            IDataModel model = this.getModel();
          model.beginInit();
            if(isOrg){
                model.setValue("org", event.getCustomVaule());
            }else{
                model.setValue("payrollregion", event.getCustomVaule());
            }
          model.endInit();
            this.getView().updateView("org");
            this.getView().updateView("payrollregion");
        } else {
            // 清空薪资核算组、算发薪方式等字段
            this.getModel().getDataEntity().set("payrollgroup", null);
            this.getModel().getDataEntity().set("salarycalcstyle", null);
            this.getModel().getDataEntity().set("paystatus", null);
            this.getView().updateView("payrollgroup");
            this.getView().updateView("paysubject");
            this.getView().updateView("salarycalcstyle");
            this.getView().updateView("paystatus");
        }
    }
    
    /**
     * SalaryFileHelper.setManagingScope works on the data entity itself; the resulting id is then
     * written again through setValue and both managing-scope controls are redrawn. A cleared
     * depemp leaves managingscope untouched.
     */
    private void setManagingScope(Object newValue) {
        if (null == newValue) {
            return;
        }
        
        DynamicObject fileDy = this.getModel().getDataEntity();
        SalaryFileHelper.setManagingScope(new DynamicObject[]{fileDy});
        
        this.getModel().setValue("managingscope", fileDy.get("managingscope.id"));
        this.getView().updateView("managingscope");
        this.getView().updateView("managingscopehbss");
    }
    
    /**
     * Compares the file's effective date, cut to the day, with the depemp's start and end; a
     * missing end counts as the helper's maximum date. Status "A" warns when bsed lies before the
     * start or after the end, and status "C" warns only when it lies before the start. Example:
     * bsed on day 10 with a depemp running from day 15 and no end warns in both statuses, while
     * bsed on day 20 passes. A missing bsed, or any other status, passes.
     */
    private boolean validateBsedField() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        Boolean isContinue = pageCache.get(CALLBACKID_BEFOREEMPSTARTDATE, Boolean.class);
        if(isContinue !=null && isContinue){
            return true;//用户已确认继续
        }
        
        DynamicObject dataEntity = getModel().getDataEntity();
        Date bsedDate=dataEntity.getDate(KEY_BSED);  //生效日期
        if (bsedDate==null){
            return true;
        }
        bsedDate = SWCDateTimeUtils.getDayDate(bsedDate);
        
        Date empStartDate=dataEntity.getDate("depemp.startdate"); //开始日期
        if (empStartDate != null) {
            empStartDate = SWCDateTimeUtils.getDayDate(empStartDate);
        }
        Date empEndDate=dataEntity.getDate("depemp.enddate");     //终止日期
        empEndDate = empEndDate == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate() : SWCDateTimeUtils.getDayDate(empEndDate);
        String status = getStatus();
        Boolean saveCondition = ("A".equals(status) && (empStartDate != null && SWCDateTimeUtils.dayBefore(bsedDate,empStartDate) || empEndDate != null && SWCDateTimeUtils.dayAfter(bsedDate,empEndDate))); //保存
        if(saveCondition){
            //档案生效日期超出所选中的岗位的日期范围，是否继续?
            String msg = ResManager.loadKDString("档案生效日期“{0}”超出所选中的岗位的日期范围“{1} 至 {2}”，请确认是否继续？", "SalaryFileEdit_3", "swc-hsas-formplugin");
            this.getView().showConfirm(MessageFormat.format(msg, SWCDateTimeUtils.format(bsedDate,"yyyy-MM-dd"),SWCDateTimeUtils.format(empStartDate,"yyyy-MM-dd"),SWCDateTimeUtils.format(empEndDate,"yyyy-MM-dd")),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_BEFOREEMPSTARTDATE, this));
            return false;
        }
        
        Boolean auditCondition = (empStartDate !=null && "C".equals(status) && SWCDateTimeUtils.dayBefore(bsedDate,empStartDate)); //审核后保存
        if(auditCondition){
            //档案生效日期早于所选的岗位的开始日期，请确认是否继续？
            String msg = ResManager.loadKDString("档案生效日期“{0}”早于所选的岗位的开始日期“{1}”，请确认是否继续？", "SalaryFileEdit_4", "swc-hsas-formplugin");
            this.getView().showConfirm(MessageFormat.format(msg, SWCDateTimeUtils.format(bsedDate,"yyyy-MM-dd"),SWCDateTimeUtils.format(empStartDate,"yyyy-MM-dd")),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_BEFOREEMPSTARTDATEAUDIT, this));
            return false;
        }
        return true;
    }

    /**
     * The status custom parameter wins over the data's own status field; the parameter is read as
     * a String.
     */
    private String getStatus() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String status = (String)customParams.get("status");
        if(status== null){
            status=this.getView().getModel().getDataEntity().getString("status");
        }
        return status;
    }

    /**
     * When isescrowstaff holds true and the new admin org is the org team of the current depemp,
     * the flag is turned off and locked. When it holds false and adminorg moves between two
     * non-null values that are not the same object, the flag is unlocked and turned on. Both
     * writes skip change events, so clickIsEscrowStaff does not run from here.
     */
    private void changeAdminOrg(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if(this.getModel().getDataEntity().getBoolean("isescrowstaff")) {
            DynamicObject emp=(DynamicObject)newValue;
            if(null != emp
                    && emp.getLong("id")==this.getModel().getDataEntity().getLong("depemp.orgteam.id")) {
                setValueWithoutPropertyChanged("isescrowstaff", java.lang.Boolean.FALSE);
                this.getView().setEnable(java.lang.Boolean.FALSE, new String[] {"isescrowstaff"});
            }
        }else {
            if(null != oldValue && null != newValue && oldValue != newValue) {
                this.getView().setEnable(java.lang.Boolean.TRUE, new String[] {"isescrowstaff"});
                setValueWithoutPropertyChanged("isescrowstaff", java.lang.Boolean.TRUE);
            }
        }
        
    }

    /**
     * Runs on any isescrowstaff change. It puts the depemp's org team into adminorg without firing
     * changeAdminOrg and locks the checkbox.
     */
    private void clickIsEscrowStaff() {
        setValueWithoutPropertyChanged("adminorg", this.getModel().getDataEntity().getLong("depemp.orgteam.id"));
        this.getView().setEnable(java.lang.Boolean.FALSE, new String[] {"isescrowstaff"});
    }
    
    /**
     * 赋值时不触发值改变事件，并刷新字段
     */
    private void setValueWithoutPropertyChanged(String fieldKey, Object values) {
        // Writes inside beginInit/endInit so no propertyChanged runs, then redraws the control
        // with updateView.
        this.getModel().beginInit();
        this.getModel().setValue(fieldKey, values);
        this.getModel().endInit();
        this.getView().updateView(fieldKey);
    }
    
    private void addSalaryStyleFilter(BeforeF7SelectEvent arg) {
        this.getModel().getDataEntity().getDynamicObject("org");
        // With a payroll region chosen, the lookup shows calc styles of that country or of
        // countrytype "1"; with no region no filter is added.
        DynamicObject regionDynamicObject = this.getModel().getDataEntity().getDynamicObject(KEY_PAYROLLREGION);
        if (regionDynamicObject != null) {
            //根据核算国家过滤算发薪方式
            QFilter countryQFilter = new QFilter("country", "=", regionDynamicObject.getPkValue());
            QFilter countryTypeQFilter = new QFilter("countrytype", "=", "1");
            arg.addCustomQFilter(countryQFilter.or(countryTypeQFilter));
            
        }
    }

    /**
     * 页面过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Each field gets its own filter or precondition; a handler may cancel the lookup instead
        // of filtering it.
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case KEY_PAYROLLGROUP:
                openPayrollGroup(arg);
                break;
            case KEY_EMPPOSINFO:
                validateBeforeSelectEmpposorgrel(arg);
                break;
            case KEY_PAYROLLREGION:
                addPayRollRegionFilter(arg);
                break;
            case KEY_SALARYCALCSTYLE:
                //根据核算国家过滤算发薪方式
                addSalaryStyleFilter(arg);
                break;
            case KEY_EMPLOYEE:
                addEmployeeFilter(arg);
                break;
            case "depemp":
                //根据计薪人员过滤组织人员基础信息
                addDepEmpFilter(arg);
                break;
            default:
                break;
        }

    }

    private void addEmployeeFilter(BeforeF7SelectEvent arg) {
        List<QFilter> customQFilters = arg.getCustomQFilters();
        // Hides employees whose isdepremained is "0".
        customQFilters.add(new QFilter("isdepremained", "!=", "0"));
    }

    /**
     * 主职责分工角色的过滤：
     * 仅可选择当前计薪人员的、分类为1010且istimeremained不为0的记录；
     * 如果档案已关联组织团队信息，其中的工作角色也可选择。
     * @param arg
     */
    private void addDepEmpFilter(BeforeF7SelectEvent arg) {
        // Without an employee, the lookup is cancelled with an error after an employee-in-null
        // filter is added. Otherwise candidates must have classification id 1010, the chosen
        // employee and an istimeremained other than "0". For a saved file, the work roles already
        // on its relation record are also allowed through an OR.
        DynamicObject employee = getModel().getDataEntity().getDynamicObject(KEY_EMPLOYEE);
        if (employee == null) {
            // 根据过滤条件清空分工角色的值
            List<QFilter> customQFilters = arg.getCustomQFilters();
            customQFilters.add(new QFilter(KEY_EMPLOYEE, "in", null));
            // 请选择计薪人员后再选择“主职责分工角色”。
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请选择计薪人员后再选择“主职责分工角色”。", "SalaryFileEdit_2", "swc-hsas-formplugin"));
            arg.setCancel(true);
            return;
        }
        // 分类条件
        QFilter classifyNumberFilter = new QFilter("otclassify.id", "in", new Long[]{1010L});
        // 计薪人员条件
        QFilter personIdQFilter = new QFilter("employee.id", "=", employee.getPkValue());
        // 状态条件
        QFilter isTimeRemainedFilter = new QFilter("istimeremained", "!=", "0");
        //档案id
        long salaryFileId=this.getModel().getDataEntity().getLong("id");

        // 回显工作角色
        Set<Long> workRoleIds = new HashSet<>(16);
        // Only a saved file (id above 0) is looked up, and work-role ids of 0 or less are dropped
        // from the set.
        if(salaryFileId > 0){
            SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
            QFilter employeeIdFilter = new QFilter("salaryfile.id", "=", salaryFileId);
            DynamicObject dynamicObject = empPosOrgRelOrm.queryOne("id,workrole", new QFilter[]{employeeIdFilter});
            DynamicObjectCollection dynamicObjectCollection = dynamicObject == null ? null : dynamicObject.getDynamicObjectCollection("entryentity");
            if(!CollectionUtils.isEmpty(dynamicObjectCollection)){
                workRoleIds = dynamicObjectCollection.stream().map(item -> item.getLong("workrole.id"))
                    .filter(item -> item > 0).collect(Collectors.toSet());
            }
        }
        if (!CollectionUtils.isEmpty(workRoleIds)) {
            QFilter idFilter = new QFilter("id", "in", workRoleIds);
            // Example: a relation listing work roles 5 and 7 gives id in (5, 7) OR (classification
            // AND employee AND istimeremained).
            arg.getCustomQFilters().add(idFilter.or(classifyNumberFilter.and(personIdQFilter).and(isTimeRemainedFilter)));
        } else {
            arg.getCustomQFilters().add(classifyNumberFilter.and(personIdQFilter).and(isTimeRemainedFilter));
        }
    }
    
    private void addPayRollRegionFilter(BeforeF7SelectEvent arg) {
        // Superusers, and users for whom the permission helper returns no country set, see all
        // regions; other users see only the countries in the returned set.
        Set<Long> countrySetByPermItem = SWCPermissionServiceHelper.getCountrySetByPermItem("/UHMBBGZQ65X",
            "hsas_salaryfile", "47156aff000000ac");
        if (!SWCPermissionServiceHelper.isSuperUser() && countrySetByPermItem != null) {
            arg.addCustomQFilter(new QFilter("id", "in", countrySetByPermItem));
        }
    }
    
    /**
     * 按算发薪管理组织、发薪管理属地和生效日期过滤薪资核算组
     *
     * @param arg
     */
    private void openPayrollGroup(BeforeF7SelectEvent arg) {
        // Requires org and then payrollregion, cancelling with an error that names the missing
        // one. The list then shows groups of that country and org. When bsed is set, the org
        // filter also requires firstbsed on or before it, so a group first effective after the
        // file's date is left out.
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        
        if (orgId == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请选择算发薪管理组织后再选择“薪资核算组”。", "SalaryFileAddNewPlugin_7", "swc-hsas-formplugin"));
            arg.setCancel(true);
            return;
        }
        
        long countryId = this.getModel().getDataEntity().getLong("payrollregion.id");

        if (0 == countryId) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请选择发薪管理属地后再选择“薪资核算组”。", "SalaryFileAddNewPlugin_6", "swc-hsas-formplugin"));
            arg.setCancel(true);
            return;
        }
        
        QFilter countryFilter = new QFilter("country.id", "=", countryId);
        QFilter bizOrgFilter = new QFilter("org.id", "=", orgId);
        Date date = this.getModel().getDataEntity().getDate("bsed");
        if (date != null) {
            bizOrgFilter.and(new QFilter("firstbsed", "<=", date));
        }
        // These filters go into the list filter parameter of the lookup form, not into the event's
        // custom filters.
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(countryFilter);
        param.getListFilterParameter().getQFilters().add(bizOrgFilter);
    }
    
    /**
     * 按计薪人员过滤组织团队岗位信息
     *
     * @param arg
     */
    private void validateBeforeSelectEmpposorgrel(BeforeF7SelectEvent arg) {
        // Replaces any custom filters with the list built from the employee id, which reads 0 when
        // no employee is chosen.
        long employeeId =this.getModel().getDataEntity().getLong("employee.id");   //计薪人员
        
        List<QFilter> empList = SWCSalaryFileServiceHelper.getEmpList(employeeId,null);
        arg.setCustomQFilters(empList);
    }
    
    
    /**
     * A set afterconfirm flag, written when the form closes itself or the user chose to exit, is
     * consumed here, and the close goes ahead without checks.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        Boolean isContinueClose = pageCache.get("afterconfirm", Boolean.class);
        if (null!= isContinueClose && isContinueClose) {
            pageCache.remove("afterconfirm");
            return;
        }
        IDataModel dataModel = this.getModel();
        boolean dataChanged = false;
        StringBuilder query = new StringBuilder();
        String titleHeader = ResManager.loadKDString("单据头", "SalaryFileTaxAddNewPlugin_22", "swc-hsas-formplugin");
        // Changes to the salary file count only when salaryFileId is in neither the show parameter
        // nor the page cache. The change text has the bill-header label replaced by the
        // salary-file label.
        if (view.getFormShowParameter().getCustomParam("salaryFileId") == null && view.getPageCache().get("salaryFileId") == null) {
            dataChanged = view.getModel().getDataChanged();
            if (dataChanged) {
                String salaryTitleHeader = ResManager.loadKDString("人员薪资档案", "SalaryFileTaxAddNewPlugin_23", "swc-hsas-formplugin");
                String changeDesc = dataModel.getChangeDesc().replace(titleHeader, salaryTitleHeader);
                String fileNumber1 = ResManager.loadKDString("档案编号，", "SalaryFileEdit_8", "swc-hsas-formplugin");
                String fileNumber2 = ResManager.loadKDString("，档案编号", "SalaryFileEdit_9", "swc-hsas-formplugin");
                // The file-number label with a trailing separator is removed when present;
                // otherwise the form with a leading separator is removed, so the remaining list
                // keeps single separators.
                if (changeDesc.contains(fileNumber1)) {
                    changeDesc = changeDesc.replace(fileNumber1, "");
                } else if (changeDesc.contains(fileNumber2)) {
                    changeDesc = changeDesc.replace(fileNumber2, "");
                }
                query.append(changeDesc);
            }
        }
        // With the tax-file checkbox ticked, the embedded tax-file view found through the
        // taxFilePageId cache entry adds its own changes on a new line, under the tax-file label.
        if (dataModel.getDataEntity().getBoolean("addtaxfilecheckbox")) {
            IFormView taxFileView = view.getView(view.getPageCache().get("taxFilePageId"));
            if (taxFileView != null) {
                boolean taxChanged = taxFileView.getModel().getDataChanged();
                dataChanged = dataChanged || taxChanged;
                if (taxChanged) {
                    if (query.length() > 0) {
                        query.append("\r\n");
                    }
                    String taxTitleHeader = ResManager.loadKDString("人员个税档案", "SalaryFileTaxAddNewPlugin_24", "swc-hsas-formplugin");
                    query.append(taxFileView.getModel().getChangeDesc().replace(titleHeader, taxTitleHeader));
                }
            }
        }
        // Only when the close event asks for a change check and something changed is the close
        // cancelled and a confirm shown. Cancel is labelled to return to editing and Yes to exit
        // without saving; Yes is handled under continue_close.
        if (e.isCheckDataChange() && dataChanged) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
        
            Map<Integer, String> btnNameMaps = new HashMap<>(4);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                "SalaryFileAddNewPlugin_1", "swc-hsas-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                "SalaryFileAddNewPlugin_2", "swc-hsas-formplugin"));
        
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                    + "若不保存，将丢失这些更改。",
                "SalaryFileAddNewPlugin_3", "swc-hsas-formplugin");
        
            // Turns literal backslash-r-backslash-n sequences in the localized text into real line
            // breaks; text that already holds real breaks is unchanged.
            msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
            view.showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
            e.setCancel(true);
        }
    }
    
}
