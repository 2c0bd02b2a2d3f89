/*
 * Lets the user pick a personal bank card for each pay detail row in a modal form, then saves the
 * choices in one batch and reports success and failure counts to the parent form. Rows are built
 * at creation from the caller's pay detail ids and their salary file map. A list picker opened per
 * focused row returns the chosen card through the close callback, which writes it into that row.
 * The close flag "closeConfirm" in the form's show parameters is shared state. Any close without
 * it set is cancelled and replaced by a confirmation prompt, so every intended close path sets it
 * first.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.assignbankcard.AssignBankCardDTO;
import kd.swc.hsas.business.assignbankcard.AssignBankCardHelper;
import kd.swc.hsas.common.constants.AssignBankCardConstants;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class AssignBankCardEdit extends SWCDataBaseEdit implements AssignBankCardConstants {

    /**
     * Registers the OK button so beforeClick can run the validate-and-save flow.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The click does not get cancelled here; for btnok the whole check and save happens during
        // beforeClick.
        String clkKey = ((Control) evt.getSource()).getKey();
        switch (clkKey) {
            case "btnok":
                this.checkAndSaveDetail();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A form opened with no custom parameters keeps an empty entry grid.
        if (customParams == null || customParams.size() == 0) {
            return;
        }
        List<Long> payDetailIds = (List<Long>) customParams.get("payDetailIds");
        Map<Long, Long> payDetailSalaryFileMap = (Map<Long, Long>) customParams.get("payDetailSalaryFileMap");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter setter = new TableValueSetter();
        // Three columns are declared but each row supplies only the pay detail id and salary file
        // id; the bank card column is filled later through the picker.
        setter.addField("paydetail", new Object[0]);
        setter.addField("salaryfile", new Object[0]);
        setter.addField("perbankcard", new Object[0]);
        // A pay detail missing from the salary file map gets 0 as its salary file value.
        payDetailIds.forEach(payDetailId -> setter.addRow(new Object[] {payDetailId, payDetailSalaryFileMap.getOrDefault(payDetailId, 0L)}));
        // Rows are created in one batch between beginInit and endInit so they are loaded as
        // initial data rather than as user edits.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // The assign operation carries no data of its own; it only opens the bank card picker
            // for the focused row.
            case "donothing_assignbankcard":
                this.openPerBankCardF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                // Deleting the last row leaves nothing to assign, so the form sets the close flag
                // and closes without the exit prompt.
                Boolean noEntry = checkIfNoEntry();
                if (noEntry) {
                    FormShowParameter assignParameter = getView().getFormShowParameter();
                    assignParameter.setCustomParam("closeConfirm", Boolean.TRUE);
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter assignParameter = getView().getFormShowParameter();
        Boolean closeConfirm = (Boolean) assignParameter.getCustomParam("closeConfirm");
        // 如果不是正常关闭，而是取消关闭， 则弹出提示： 直接退出将不处理需手工指定银行卡的发放明细。确定继续？
        if (closeConfirm == null || !closeConfirm) {
            e.setCancel(true);
            openCloseConfirm();
        }
    }

    private void openPerBankCardF7() {
        ListShowParameter perBankCardShowParameter = ShowFormHelper.createShowListForm("hsas_perbankcardadd", false);
        // 当前修改行实体下标
        int currentRowIndex = ((IClientViewProxy) getView().getService(IClientViewProxy.class)).getEntryState("entryentity").getFocusRow();
        // 自定单据回调参数
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
        // The salary file id is read through the pay detail's salary file history reference and
        // then looked up in hsas_salaryfile to get the employee and person.
        Long salaryFileId = (Long) this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getLong("paydetail.salaryfilehis.id");
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("id", "=", salaryFileId);
        DynamicObject salaryFileQuery = salaryFileHelper.queryOne("id,employee.id,person.id", new QFilter[] {salaryFileFilter});
        Long employeeId = 0L;
        Long personId = 0L;
        // When no salary file matches, both ids stay 0, so the picker's person filter matches
        // person id 0.
        if (salaryFileQuery != null) {
            employeeId = salaryFileQuery.getLong("employee.id");
            personId = salaryFileQuery.getLong("person.id");
        }
        customParams.put("person.id", personId);
        customParams.put("employee.id", employeeId);
        // These parameters tell the picker which parent form and row it serves; setPerBankCard
        // later reads "isOk", "perBankCardSourceVId" and "currentRowIndex" from what it returns.
        customParams.put("parententitynumber", "hsas_assignbankcard");
        customParams.put("currentrowindex", currentRowIndex);
        customParams.put("acctmodifyway", 4);
        // 只显示该人员当前有效且未删除的银行卡
        List<QFilter> perBankCardFilters = perBankCardShowParameter.getListFilterParameter().getQFilters();
        // Limits the list to undeleted cards of this person, and addHisCurrFilter narrows it to
        // current history versions.
        QFilter perBankCardFilter = new QFilter("isdelete", "=", "0");
        perBankCardFilter.and("person.id", "=", personId);
        BaseDataHisHelper.addHisCurrFilter(perBankCardFilter);
        perBankCardFilters.add(perBankCardFilter);
        // The existing filters of the list parameter are kept and the new one is appended before
        // they are set back.
        perBankCardShowParameter.setListFilterParameter(new ListFilterParameter(perBankCardFilters, null));
        perBankCardShowParameter.setCustomParams(customParams);
        perBankCardShowParameter.setShowTitle(true);
        perBankCardShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id matches the case in closedCallBack, which routes the picker's return data
        // to setPerBankCard.
        perBankCardShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_perbankcardadd"));
        getView().showForm(perBankCardShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_perbankcardadd":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                setPerBankCard(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "close":
                // Only a Yes result sets the flag and closes; any other answer leaves the form
                // open with its rows intact.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    FormShowParameter assignParameter = getView().getFormShowParameter();
                    assignParameter.setCustomParam("closeConfirm", Boolean.TRUE);
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置当前行的银行卡
     *
     * @param returnData 待赋值的个人银行卡
     */
    private void setPerBankCard(Map<String, Object> returnData) {
        // A picker closed without a selection returns nothing, and the row is left unchanged.
        if (returnData == null || returnData.size() <= 0) {
            return;
        }
        Boolean isOk = (Boolean) returnData.get("isOk");
        if (isOk) {
            Long perBankCardSourceVId = (Long) returnData.get("perBankCardSourceVId");
            Integer currentRowIndex = (Integer) returnData.get("currentRowIndex");
            // The card's source version id is written into the row the picker was opened for, not
            // the row focused now, and the grid row is refreshed so the value shows.
            this.getModel().setValue("perbankcard", perBankCardSourceVId, currentRowIndex.intValue());
            this.getView().updateView("entryentity", currentRowIndex.intValue());
        }
    }

    /**
     * 打开【直接退出将不处理需手工指定银行卡的发放明细。确定继续？（确定后回调即关闭）】提示
     */
    private void openCloseConfirm() {
        // The callback id "close" is what confirmCallBack switches on to finish the close.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
        String confirmTip =
            ResManager.loadKDString("直接退出将不处理需手工指定银行卡的发放明细。确定继续？", "AssignBankCardEdit_0", "swc-hsas-formplugin");
        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    private Boolean checkIfNoEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // A missing collection counts the same as an empty one.
        if (entryEntity == null || entryEntity.size() == 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 校验并保存发放明细
     */
    private void checkAndSaveDetail() {
        // 发放明细ID与所选银行卡ID的对应关系
        Map<Long, Long> payDetailIdBankCardIdMap = Maps.newHashMapWithExpectedSize(16);
        // 检查是否有权限
        long userId = RequestContext.get().getCurrUserId();
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_paydetail", "2GIBYCJDRF+T");
        if (!permFlag) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("您没有业务对象[发放明细表]的[补充银行卡]操作的功能权限。", "AssignBankCardEdit_4",
                    "swc-hsas-formplugin"));
            return;
        }
        Boolean checkMustInput = this.checkMustInput();
        // Saving goes ahead only when every row has a card; otherwise the result form lists the
        // rows still missing one and the form stays open.
        if (checkMustInput) {
            // 校验是否可以设置,返回可以设置的发放明细
            DynamicObject[] detailAbleToAssign = checkDataStatus(payDetailIdBankCardIdMap);
            // The map is filled by checkDataStatus as a side effect and then used by the save to
            // find each detail's chosen card.
            List<DynamicObject> detailAbleToAssignList = Arrays.asList(detailAbleToAssign);
            // 批量保存发放明细
            saveBankCardForBatch(detailAbleToAssignList, payDetailIdBankCardIdMap);
        }
    }

    // 校验是否都填写了
    private Boolean checkMustInput() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Boolean allWereInput = Boolean.TRUE;
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            Long perBankCardId = entry.getLong("perbankcard.id");
            // A card id of null or 0 both count as not chosen; the message uses the 1-based row
            // number, so index 0 is reported as row 1.
            if (perBankCardId == null || perBankCardId.longValue() == 0L) {
                String msg = ResManager.loadKDString("第{0}行：请先指定银行卡。", "AssignBankCardEdit_1", "swc-hsas-formplugin");
                String format = MessageFormat.format(msg, i + 1);
                errorList.add(format);
                allWereInput = Boolean.FALSE;
            }
        }
        String titleformat = "";
        // The first template is used unless every row failed; for example 5 rows with 2 missing
        // gives "5 rows, 3 passed, 2 failed". With zero rows both counts are 0, so the second
        // template is shown and the method still returns true.
        if (errorList.size() != entryEntity.size()) {
            String titleMSG = ResManager.loadKDString("共{0}条数据，校验成功{1}条，失败{2}条。", "AssignBankCardEdit_2", "swc-hsas-formplugin");
            titleformat = MessageFormat.format(titleMSG, entryEntity.size(), entryEntity.size() - errorList.size(), errorList.size());
        } else {
            String titleMSG = ResManager.loadKDString("共{0}条数据，校验失败{1}条。", "AssignBankCardEdit_3", "swc-hsas-formplugin");
            titleformat = MessageFormat.format(titleMSG, entryEntity.size(), errorList.size());
        }
        // The result form is shown on every call, including when all rows pass.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, titleformat, errorList);
        this.getView().showForm(parameters);
        return allWereInput;
    }

    /**
     * 校验数据状态
     *
     * @param payDetailIdBankCardIdMap 收集发放明细ID与所选银行卡ID的对应关系
     * @return 可以设置银行卡的发放明细
     */
    private DynamicObject[] checkDataStatus(Map<Long, Long> payDetailIdBankCardIdMap) {
        List<Long> payDetailIds = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Each row adds its pay detail id and chosen card id; if the same pay detail appears
        // twice, the later row's card replaces the earlier one in the map while the id is listed
        // twice.
        entryEntity.forEach(entry -> {
            Long payDetailId = (Long) entry.getDynamicObject("paydetail").getLong("id");
            Long perBankCard = entry.getLong("perbankcard.id");
            payDetailIdBankCardIdMap.put(payDetailId, perBankCard);
            payDetailIds.add(payDetailId);
        });
        // Which of these pay details may still take a bank card is decided by
        // AssignBankCardHelper; only the details it returns are saved.
        DynamicObject[] detailAbleToAssign = AssignBankCardHelper.findDetailAbleToAssign(payDetailIds);
        return detailAbleToAssign;
    }

    /**
     * 批量保存
     *
     * @param detailAbleToAssignList 可以设置银行卡的发放明细
     * @param payDetailIdBankCardIdMap 发放明细ID与所选银行卡ID的对应关系
     */
    private void saveBankCardForBatch(List<DynamicObject> detailAbleToAssignList, Map<Long, Long> payDetailIdBankCardIdMap) {
        Integer successNum = detailAbleToAssignList.size();
        // Failures are the rows the helper did not return; for example 5 rows with 3 assignable
        // details gives success 3 and fail 2.
        Integer failNum = this.getModel().getEntryEntity("entryentity").size() - successNum;
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
        // When no detail is assignable the batch call is skipped, but the counts are still
        // returned and the form still closes.
        if (successNum != 0) {
            List<AssignBankCardDTO> dtoForSetCardList = Lists.newArrayListWithExpectedSize(10);
            detailAbleToAssignList.forEach(paydetail -> {
                Long payDetailId = paydetail.getLong("id");
                // The card is looked up by the returned detail's id, so it relies on the map built
                // from the same rows in checkDataStatus.
                Long perBankCardId = payDetailIdBankCardIdMap.get(payDetailId);
                AssignBankCardDTO assignBankCardDTO = new AssignBankCardDTO();
                assignBankCardDTO.setPayDetail(paydetail);
                assignBankCardDTO.setChosenPerBankCard(perBankCardId);
                dtoForSetCardList.add(assignBankCardDTO);
            });
            AssignBankCardHelper.setBankCardForBatchDetail(dtoForSetCardList);
        }
        returnData.put("successNum", successNum);
        returnData.put("failNum", failNum);
        // The flag is set before close so beforeClosed lets this close through without asking the
        // user again.
        this.getView().getFormShowParameter().setCustomParam("closeConfirm", Boolean.TRUE);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
