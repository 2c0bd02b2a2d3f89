/*
 * Keeps a calculation result template form consistent while it is edited: the default-template
 * flag, the highlight color, the payroll groups and two entry grids (resultlist for result
 * content, payrolllist for person fields). Save and submit are checked in beforeDoOperation. If
 * the template is marked default and other templates already hold the default for the same payroll
 * groups, the operation is cancelled and a confirm dialog is shown. confirmCallBack then clears
 * the other templates' flag and re-invokes the operation with an option variable, so the second
 * pass skips the dialog. An org change also goes through a confirm dialog, whose cancel path
 * restores the old org and uses page-cache keys to avoid a second prompt; the add-item operations
 * open modal selection forms whose returned rows rebuild the matching grid.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Besides extending the history base-data edit plugin, this class is the F7 listener for the
 * payroll group field; registerListener attaches it to the payrollgroups control only.
 */
public class CalResultTempleteBaseEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    protected static final Log logger = LogFactory.getLog(CalResultTempleteBaseEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaching this plugin to payrollgroups routes its lookup through beforeF7Select, which
        // limits the groups to the template's org.
        MulBasedataEdit payrollaGrp = this.getView().getControl("payrollgroups");
        payrollaGrp.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setIsDefaultByPayrolltask();
        this.setHighLightColor();
        // setHighLightColor can write to the model (it clears highlightcolor when highlighting is
        // off), so the changed flag is reset afterwards; otherwise a freshly loaded template would
        // look edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * 薪资核算组有数据时默认模板可编辑，无数据时不可编辑
     */
    private void setIsDefaultByPayrolltask() {
        // Runs on load and from changePayRollGroup, so the editability of isdefault always follows
        // the group field; a null collection is treated like an empty one.
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection)this.getModel().getValue("payrollgroups");
        if(payRollGroups != null && payRollGroups.size() > 0){
            this.getView().setEnable(Boolean.TRUE,new String[]{"isdefault"});
        }else{
            this.getView().setEnable(Boolean.FALSE,new String[]{"isdefault"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // submitCheck runs before isDefaultTplCheck, and when it cancels, the method returns so no
        // default dialog follows the error. Save and submit differ only in the boolean passed,
        // which picks the option variable and callback id.
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, "resultcontent_additem")) { // 结果表内容设置，添加项按钮
            this.checkPayRollGroupSelect(args);
        } else if(SWCStringUtils.equals(optKey, "submit")){ // 提交
            if(!submitCheck(args)){
                return;
            }
            isDefaultTplCheck(args,false);
        } else if(SWCStringUtils.equals(optKey, "save")){ // 保存
            if(!submitCheck(args)){
                return;
            }
            isDefaultTplCheck(args,true);
        }
    }

    /**
     * 保存、提交前校验：结果表内容不能为空
      * @param args
     */
    private boolean submitCheck(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection resultListColl = this.getModel().getEntryEntity("resultlist");
        // Null or zero rows both count as empty; the operation is cancelled and false tells the
        // caller to stop.
        if(resultListColl == null || resultListColl.size() == 0){
            String msg = ResManager.loadKDString("结果表内容设置分录不能为空。","CalResultTempleteBaseEdit_18", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 查重 ：保存、提交时校验核算组是否已经存在默认标记为是的模板，存在提示替换
     * @param args
     */
    private void isDefaultTplCheck(BeforeDoOperationEventArgs args,boolean isSave) {
        String isDefaultTpl = (String)this.getModel().getValue("isdefault");
        // Only the value "1" counts as default; an empty value or any other value skips the
        // conflict check.
        if(SWCStringUtils.isEmpty(isDefaultTpl) || !SWCStringUtils.equals(isDefaultTpl,"1")){ // 非默认不需要校验
            return;
        }
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection)this.getModel().getValue("payrollgroups");
        if(payRollGroups == null || payRollGroups.size() == 0){
            return;
        }
        // fbasedataid_id carries the id of each selected group inside the multi-base-data
        // collection.
        List<Long> payRollGroupIds = payRollGroups.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        // 根据核算组、除当前模板查询有没有默认的模板
        long calResultTplId = (Long)this.getModel().getValue("id");
        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
        // The current template's id is passed so the helper can exclude it, which lets an existing
        // default template be saved again without conflicting with itself.
        DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds,calResultTplId);
        if(defaultInfo == null || defaultInfo.length == 0){
            return;
        }
        // 弹框确认
        FormOperate source = (FormOperate)args.getSource();
        // The variable name chosen here must match the one confirmCallBack sets for the same
        // operation, or the dialog would reappear on every re-invoke.
        String confirmStr = "";
        if(isSave){
            confirmStr = "cal_result_after_confirm_save";
        }else{
            confirmStr = "cal_result_after_confirm_submit";
        }
        // First pass: the variable is absent, so the dialog is shown and the operation cancelled.
        // Example: save, then Yes, then save re-invoked with cal_result_after_confirm_save set to
        // true; tryGetVariableValue now succeeds and the save proceeds without asking again.
        if (!source.getOption().tryGetVariableValue(confirmStr, new RefObject<>())) {
            ConfirmCallBackListener confirmCallBacks = null;
            if(isSave){
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsave", this);
            }else{
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsubmit", this);
            }
            // Captions for the Cancel and Yes buttons; confirmCallBack acts only on Yes, so Cancel
            // simply leaves the operation cancelled.
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消","CalResultTempleteBaseEdit_11","swc-hsas-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("确定","CalResultTempleteBaseEdit_12","swc-hsas-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("当前所选薪资核算组部分或全部已存在默认模板，是否确认全部替换成当前模板？","CalResultTempleteBaseEdit_13","swc-hsas-formplugin", new Object[0]);
            String changeDescStr = this.getModel().getChangeDesc();
            this.getView().showConfirm(msg,changeDescStr,options, ConfirmTypes.Default,confirmCallBacks,btnNameMaps);
            // Cancelling here is what holds the save or submit until the user answers.
            args.setCancel(true);
            return;
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        // Opens the modal selection forms; the result-content add is checked for a chosen payroll
        // group in beforeDoOperation, while the person add has no check in this class.
        if (SWCStringUtils.equals(optKey, "resultcontent_additem")) {
            this.openResultContentAddItem();
        } else if(SWCStringUtils.equals(optKey, "calperson_additem")){
            this.openCalPersonAddItem();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed property's name; any other property is ignored.
        String optKey = e.getProperty().getName();
        if (SWCStringUtils.equals(optKey, "org")) {
            this.changeOrg( e);
        }else if (SWCStringUtils.equals(optKey, "ishighlight")) {
            this.setHighLightColor();
        }else if(SWCStringUtils.equals(optKey, "payrollgroups")){
            this.changePayRollGroup();
        }
    }

    /**
     * 组织的改变触发事件
     * 弹框确认，确认后清理薪资核算组及结果表内容分录；取消时恢复原组织
     * @param e
     */
    private void changeOrg(PropertyChangedArgs e) {
        // Only the first change entry is read. Both old and new set means a switch; old set and
        // new cleared means the org was emptied. A change from empty to an org matches neither
        // branch and shows no dialog.
        ChangeData[] changeDatas = e.getChangeSet();
        ChangeData changeData = changeDatas[0];
        DynamicObject oldObj = (DynamicObject)(changeData.getOldValue());
        DynamicObject newObj =  (DynamicObject)(changeData.getNewValue());
        if (!SWCObjectUtils.isEmpty(oldObj) && !SWCObjectUtils.isEmpty(newObj)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            Long oldId = oldObj.getLong("id");
            Long newId = newObj.getLong("id");
            pageCache.put("orgOldId", oldId);
            pageCache.put("orgNewId", newId);
            // An absent flag means an ordinary user change, so the confirm is shown. FALSE marks
            // the change raised by orgCancelCallBack's revert; the flag is removed and no dialog
            // appears, so undoing does not prompt again.
            Boolean isShowFrame = (Boolean)pageCache.get("isNeedShowFrame", Boolean.class);
            if (isShowFrame == null) {
                this.getView().showConfirm(ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。", "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgchangeclosed"));
            }else if (!isShowFrame.booleanValue()) {
                pageCache.remove("isNeedShowFrame");
                return;
            }
        } else if (!SWCObjectUtils.isEmpty(oldObj) && SWCObjectUtils.isEmpty(newObj)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            Long oldId = oldObj.getLong("id");
            pageCache.put("orgOldId", oldId);
            // A null new id tells orgCancelCallBack the org was cleared, which changes how it
            // reverts.
            pageCache.put("orgNewId", null);
            Boolean isShowFrame = (Boolean)pageCache.get("isNeedShowFrame", Boolean.class);
            if (isShowFrame == null) {
                this.getView().showConfirm(ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。", "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgchangeclosed"));
            } else if (!isShowFrame.booleanValue()) {
                pageCache.remove("isNeedShowFrame");
                return;
            }
        }
    }

    /**
     * 薪资核算组改变时触发事件
     * 需要清理默认值
     */
    private void changePayRollGroup(){
        // Editing the groups always clears isdefault, so the user must choose the default flag
        // again for the new group set.
        this.setIsDefaultByPayrolltask();
        this.getModel().setValue("isdefault",null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (SWCStringUtils.equals(callBackId, "orgchangeclosed")) {
            // Yes clears the payroll groups and deletes every resultlist row, since both belong to
            // the old org; Cancel puts the old org back.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getModel().setValue("payrollgroups",null);
                this.getModel().deleteEntryData("resultlist");
            } else if (MessageBoxResult.Cancel.equals(result)) {
                this.orgCancelCallBack();
            }
        }else if(SWCStringUtils.equals(callBackId, "calresultdefaultsave")){ // 保存检查默认模板
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption option = OperateOption.create();
                // The variable lets isDefaultTplCheck pass on the re-invoked save. The other
                // templates are updated before that operation runs.
                option.setVariableValue("cal_result_after_confirm_save", Boolean.TRUE.toString());
                // 把对应的默认模板设置成否
                this.setOtherDefaultTplNUll();
                this.getView().invokeOperation("save",option);
            }
        } else if(SWCStringUtils.equals(callBackId, "calresultdefaultsubmit")){ // 提交检查默认模板
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cal_result_after_confirm_submit", Boolean.TRUE.toString());
                // 把对应的默认模板设置成否
                this.setOtherDefaultTplNUll();
                this.getView().invokeOperation("submit",option);
            }
        }
    }

    /**
     * 确认后，把对应的默认模板设置成否
     */
    private void setOtherDefaultTplNUll(){
        // Re-runs the same query as isDefaultTplCheck instead of reusing its result, then sets
        // isdefault to null on each conflicting template and writes them all back in one helper
        // call.
        long calResultTplId = (Long)this.getModel().getValue("id");
        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection)this.getModel().getValue("payrollgroups");
        if(payRollGroups == null || payRollGroups.size() == 0){
            return;
        }
        List<Long> payRollGroupIds = payRollGroups.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds,calResultTplId);
        for(DynamicObject dataObj:defaultInfo){
            dataObj.set("isdefault",null);
        }
        helper.updateCalResultDefaultInfo(defaultInfo);
    }

    /**
     * 组织取消时的回调
     */
    private void orgCancelCallBack() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Both ids were cached by changeOrg.
        Long oldId = (Long)pageCache.get("orgOldId", Long.class);
        Long newId = (Long)pageCache.get("orgNewId", Long.class);
        // Cleared org: setting it back from empty matches no branch of changeOrg, so the flag is
        // removed rather than set.
        if (newId == null) {
            pageCache.remove("isNeedShowFrame");
            this.getModel().setValue("org", oldId);
        } else {
            // Switched org: FALSE makes the change raised by the next setValue skip the dialog.
            // Example: org A changed to B, then Cancel; the cache holds old A and new B, the flag
            // is set, setValue(A) raises B to A, and changeOrg sees FALSE, removes the flag and
            // returns.
            pageCache.put("isNeedShowFrame", Boolean.FALSE);
            this.getModel().setValue("org", oldId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Action ids come from the CloseCallBack objects built in openResultContentAddItem and
        // openCalPersonAddItem.
        switch (actionId) {
            case "additemclose":
                this.addItemCloseEvent(evt);
                break;
            case "addcalpersonclose":
                this.addCalPersonCloseEvent(evt);
                break;
            default: break;
        }
    }

    /**
     * 添加人员及档案信息
     * @param evt
     */
    private void addCalPersonCloseEvent(ClosedCallBackEvent evt) {
        DynamicObjectCollection itemDatas = (DynamicObjectCollection)evt.getReturnData();
        // A dialog closed without a selection returns nothing, and the grid is left unchanged.
        if (itemDatas == null || itemDatas.size() == 0){
            return;
        }
        DynamicObjectCollection calPersonDatas = this.getModel().getEntryEntity("payrolllist");
        // Empty grid: rows are created straight from the returned items with no alias column,
        // mapping itemname to fieldname, itemcategory to fieldtype and number to fieldnumber.
        if(calPersonDatas == null || calPersonDatas.size() == 0){
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("fieldsource");
            vs.addField("fieldname");
            vs.addField("fieldtype");
            vs.addField("field");
            vs.addField("fieldnumber");
            vs.addField("perruleobj");
            for(DynamicObject dataObj:itemDatas){
                vs.addRow(new Object[]{dataObj.get("fieldsource"),
                        dataObj.get("itemname"),
                        dataObj.get("itemcategory"),
                        dataObj.get("field"),
                        dataObj.get("number"),
                        dataObj.get("perruleobj")
                });
            }
            model.batchCreateNewEntryRow("payrolllist", vs);
            model.endInit();
            this.getView().updateView("payrolllist");
            return;
        }
        // calPersonDatas is read below to carry each alias over by field number before the old rows
        // are deleted; a returned item with no matching number gets a null alias.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldsource");
        vs.addField("fieldname");
        vs.addField("fieldtype");
        vs.addField("field");
        vs.addField("fieldnumber");
        vs.addField("perruleobj");
        vs.addField("alias");
        // Example: old rows have numbers N1 (alias "Base") and N2; the dialog returns N1 and N3.
        // The new rows are N1 with alias "Base" and N3 with a null alias, and N2 is gone.
        for (DynamicObject dataObj : itemDatas) {
            String number = (String)dataObj.get("number");
            String alias = this.getAliasByNumber(number, calPersonDatas);
            // The empty string from getAliasByNumber is stored as null instead of "".
            if (SWCStringUtils.isNotEmpty(alias)) {
                vs.addRow(new Object[] { dataObj.get("fieldsource"),
                        dataObj.get("itemname"),
                        dataObj.get("itemcategory"),
                        dataObj.get("field"),
                        dataObj.get("number"),
                        dataObj.get("perruleobj"),
                        alias });
            }else{
                vs.addRow(new Object[] { dataObj.get("fieldsource"),
                        dataObj.get("itemname"),
                        dataObj.get("itemcategory"),
                        dataObj.get("field"),
                        dataObj.get("number"),
                        dataObj.get("perruleobj"),
                        null });
            }

        }
        // Deletion has to follow the alias lookups above, because those read the rows being
        // deleted.
        this.getModel().deleteEntryData("payrolllist");
        model.batchCreateNewEntryRow("payrolllist", vs);
        model.endInit();
        this.getView().updateView("payrolllist");
    }

    /**
     * 根据编码从旧的数据中取已经设置过别名的数据
     * @param number
     * @param calPersonDatas
     * @return
     */
    private String getAliasByNumber(String number, DynamicObjectCollection calPersonDatas) {
        // Linear scan in row order; if two old rows share a number, the earlier row's alias is
        // used. Returns "" when no row matches, and callers treat "" as no alias.
        for(DynamicObject dataObj:calPersonDatas){
            String oldNumber = dataObj.getString("fieldnumber");
            if(SWCStringUtils.equals(number,oldNumber)){
                return dataObj.getString("alias");
            }
        }
        return "";
    }

    /**
     * 添加项的事件
     * @param evt
     */
    public void addItemCloseEvent(ClosedCallBackEvent evt) {
        DynamicObjectCollection itemDatas = (DynamicObjectCollection)evt.getReturnData();
        if (itemDatas == null || itemDatas.size() == 0) {
            return;
        }
        DynamicObjectCollection resultContentDatas = this.getModel().getEntryEntity("resultlist");
        // Empty grid: rows are built from the returned items without the resultalias column.
        if(resultContentDatas == null || resultContentDatas.size() == 0){
          AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
          model.beginInit();
          TableValueSetter vs = new TableValueSetter();
          vs.addField("itemnumber");
          vs.addField("itemunicodeid");
          vs.addField("itemcategory");
          vs.addField("itemname");
          for(DynamicObject dataObj:itemDatas){
              vs.addRow(new Object[]{dataObj.get("itemnumber"),
                      dataObj.get("itemunicodeid"),
                      dataObj.get("itemcategory"),
                      dataObj.get("itemname")
              });
          }
          model.batchCreateNewEntryRow("resultlist", vs);
          model.endInit();
          this.getView().updateView("resultlist");
          return;
        }
        // Rows are rebuilt from the dialog's returned list, so items not returned are dropped and
        // aliases survive only for items whose itemunicodeid matches an old row. The old rows are
        // deleted once their aliases have been read.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("itemnumber");
        vs.addField("itemunicodeid");
        vs.addField("itemcategory");
        vs.addField("itemname");
        vs.addField("resultalias");
        for (DynamicObject dataObj : itemDatas) {
            // Old and new rows are matched on itemunicodeid, not on itemnumber.
            String uniqueCode = (String)dataObj.get("itemunicodeid");
            String alias = this.getAliasFormOldData(uniqueCode, resultContentDatas);
            if (SWCStringUtils.isNotEmpty(alias)) {
                vs.addRow(new Object[] { dataObj.get("itemnumber"),
                        uniqueCode,
                        dataObj.get("itemcategory"),
                        dataObj.get("itemname"),
                        alias });
            }else{
                vs.addRow(new Object[] { dataObj.get("itemnumber"),
                        uniqueCode,
                        dataObj.get("itemcategory"),
                        dataObj.get("itemname"),
                        null });
            }
        }
        // Old rows are removed only after every alias has been read, and within the same init
        // block as the new rows.
        this.getModel().deleteEntryData("resultlist");
        model.batchCreateNewEntryRow("resultlist", vs);
        model.endInit();
        this.getView().updateView("resultlist");
    }

    /**
     * 根据itemunicodeid项目获取原来设置的别名
     * @param uniqueCode
     * @param resultContentDatas
     * @return
     */
    public String getAliasFormOldData(String uniqueCode, DynamicObjectCollection resultContentDatas) {
        // Works like getAliasByNumber, but matches itemunicodeid and returns resultalias; the
        // first match wins, and "" means no match.
        for(DynamicObject dataObj:resultContentDatas){
            String resultUnicode = dataObj.getString("itemunicodeid");
            if(SWCStringUtils.equals(resultUnicode,uniqueCode)){
               return dataObj.getString("resultalias");
            }
        }
        return "";
    }

    private void openResultContentAddItem() {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens hsas_calitemselect modally with this page as parent; closing it raises
        // closedCallBack with action id additemclose, which addItemCloseEvent handles.
        showParameter.setFormId("hsas_calitemselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("添加项目", "CalResultTempleteBaseEdit_8", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "additemclose"));
        this.getView().showForm(showParameter);
    }

    private void openCalPersonAddItem() {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens hsas_calpersonselect the same way; action id addcalpersonclose leads to
        // addCalPersonCloseEvent.
        showParameter.setFormId("hsas_calpersonselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("添加人员及档案信息", "CalResultTempleteBaseEdit_9", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "addcalpersonclose"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if(SWCStringUtils.equals(fieldKey,"payrollgroups")){
            // Limits the lookup to groups whose org equals the template's current org.id. Together
            // with the clearing of groups on an org change, this keeps the chosen groups within
            // one org.
            event.addCustomQFilter(new QFilter("org","=",this.getModel().getDataEntity().getLong("org.id")));
        }
    }

    /**
     * 添加项触发前校验：薪资核算组是否为空
      * @param args
     */
    private void checkPayRollGroupSelect(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection payrollgroupObj = (DynamicObjectCollection)this.getModel().getValue("payrollgroups");
        // Null and empty both cancel the add-item operation with a tip instead of an error.
        if(payrollgroupObj == null || payrollgroupObj.size() == 0){
            String msg =ResManager.loadKDString("请选择薪资核算组", "CalResultTempleteBaseEdit_0", "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
        }
    }

    /**
     * 是否高亮显示事件，影响 高亮颜色控件的必录以及 可见的状态
     */
    private void setHighLightColor() {
        Boolean isHighLightColor = (Boolean)this.getModel().getValue("ishighlight");
        // Visibility and mandatory input follow ishighlight. Called on bind and whenever
        // ishighlight changes, so a hidden color field never stays required.
        this.getView().setVisible(isHighLightColor, new String[]{"highlightcolor"});
        ((FieldEdit)this.getControl("highlightcolor")).setMustInput(isHighLightColor);
        if(!isHighLightColor){
            // Clearing the value keeps a hidden color from being saved with the template.
            this.getModel().setValue("highlightcolor",null);
        }
        this.getView().updateView("highlightcolor");
    }

}
