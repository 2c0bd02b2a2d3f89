/*
 * Lets a user set up a trial run of a person rule and preview which persons it would add. Picking
 * a payroll group clears scene and period and enables the scene field. The scene comes from a
 * custom popup of the group's scene history; choosing one sets the scene, filters periods by
 * period type and copies the scene's entries into the grid. The "donothing_confirm" operation
 * packs period, group, scene and the rule text from "rulecontent" into a preview-flagged
 * CalPayRollTaskVO. It then gets the addable person ids from CalPersonHelper and opens a preview
 * list restricted to them.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class CalPreviewPersonCfgPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final String DONOTHING_CONFIRM = "donothing_confirm";
    private static final String KEY_PERIOD = "period";

    @Override
    public void registerListener(EventObject e) {
        // Both base-data fields route F7 opening through beforeF7Select.
        BasedataEdit control = this.getView().getControl("payrollgroup");
        control.addBeforeF7SelectListener(this);
        BasedataEdit scene = this.getView().getControl("payrollscene");
        scene.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(DONOTHING_CONFIRM, operateKey)) {
            this.openPreRunPage();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Period and scene start disabled; propertyChanged enables each one once the field before
        // it has a value.
        this.getView().setEnable(Boolean.FALSE, KEY_PERIOD, "payrollscene");
    }

    private void openPreRunPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        CalPayRollTaskVO taskVO = new CalPayRollTaskVO();
        // Dates and ids are read through dotted paths on the referenced period, group and scene.
        // setPre(true) marks the task as a preview.
        taskVO.setEnddate(dataEntity.getDate("period.enddate"));
        taskVO.setStartdate(dataEntity.getDate("period.startdate"));
        taskVO.setPeriodId(dataEntity.getLong("period.id"));
        taskVO.setPayrollgroupId(dataEntity.getLong("payrollgroup.id"));
        taskVO.setPayrollsceneId(dataEntity.getLong("payrollscene.id"));
        taskVO.setPayrollsceneVid(dataEntity.getLong("payrollscene.sourcevid"));
        taskVO.setExratedate(dataEntity.getDate("period.ratedate"));
        taskVO.setPaydate(dataEntity.getDate("period.paydate"));
        taskVO.setCountryId(dataEntity.getLong("payrollscene.country.id"));
        taskVO.setTrackerId(RequestContext.get().getCurrUserId());
        taskVO.setPre(true);
        Date payRollDate = dataEntity.getDate("period.perioddate");
        // 获取薪资计算月份
        int month = SWCDateTimeUtils.getMonth(payRollDate);
        taskVO.setPayrollmonth(month);
        taskVO.setPayrollyear(SWCDateTimeUtils.getYear(dataEntity.getDate("period.periodyear")));
        taskVO.setRuleContent((String) this.getView().getFormShowParameter().getCustomParam("rulecontent"));
        List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(taskVO);

        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_calpersonprerunnew", true);
        form.setFormId("hsas_previewpersonlist");
        List<QFilter> qFilters = form.getListFilterParameter().getQFilters();
        // The preview list shows only the ids CalPersonHelper returned, and the "showhisversion"
        // option is passed to it.
        qFilters.add(new QFilter("id", "in", couldAddPersonList));
        form.setCustomParam("option", "showhisversion");
        this.getView().showForm(form);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        switch (closedCallBackEvent.getActionId()) {
            case "hsas_payrollgrpschis":
                // The action id matches the CloseCallBack set in beforeF7Select. A null or empty
                // return, as when the popup is closed without a pick, leaves the form unchanged.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (SWCObjectUtils.isEmpty(returnData)) {
                    return;
                }
                // Only the first selected row is used.
                Long primaryKeyValue = (Long) returnData.get(0).getPrimaryKeyValue();
                Map<String, Long> resultMap = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(primaryKeyValue);
                if (resultMap != null) {
                    this.getModel().setValue("payrollscene", resultMap.get("payrollscene"));
                    // Nothing changes when no scene/group info is found; otherwise the scene is
                    // set and the period filter follows the returned periodtype.
                    PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                }
                break;
            default:
                break;
        }
    }

    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "payrollgroup":
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payrollgrp", "47150e89000000ac");
                // Without permission on every org, the group F7 is limited to the orgs the user is
                // permitted; with it, no filter is added.
                if (!permOrgs.hasAllOrgPerm()) {
                    // 无全局权限
                    QFilter qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
                    beforeF7SelectEvent.addCustomQFilter(qFilter);
                }
                break;
            case "payrollscene":
                // 弹出核算场景选择列表
                beforeF7SelectEvent.setCancel(true);
                DynamicObject payRollGrpDyObj = (DynamicObject) this.getModel().getValue("payrollgroup");
                if (payRollGrpDyObj != null) {
                    long payRollGrpId = payRollGrpDyObj.getLong("id");
                    if (payRollGrpId != 0) {
                        ListShowParameter showParameter = PayRollTaskService.createInstance().getPayRollGroupEntityInfoShowParameter(payRollGrpId, SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                        this.getView().showForm(showParameter);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "payrollscene":
                this.refreshEntryEntity();
                // A scene change rebuilds the grid, clears period, and enables period only when a
                // scene is selected.
                this.getModel().setValue("period", null);
                this.getView().setEnable(null != changeData.getNewValue(), KEY_PERIOD);
                break;
            case "payrollgroup":
                // A group change clears period and scene and enables scene only when a group is
                // selected, keeping the group, scene, period chain in order.
                this.getModel().setValue("period", null);
                this.getModel().setValue("payrollscene", null);
                this.getView().setEnable(null != changeData.getNewValue(), "payrollscene");
                break;
            default:
                break;
        }
    }

    private void refreshEntryEntity() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The grid is always emptied first and refilled only when a scene is set. Row i copies the
        // calc style id, attach condition and multi-select collection of the scene's entry i.
        DynamicObject scene = model.getDataEntity().getDynamicObject("payrollscene");
        // The rebuild is bracketed by beginInit and endInit, and updateView afterwards pushes the
        // new grid to the client.
        model.beginInit();
        model.deleteEntryData("entryentity");
        if (scene != null) {
            DynamicObjectCollection entryentity = scene.getDynamicObjectCollection("entryentity");
            TableValueSetter tvs = new TableValueSetter(new String[0]);
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject calBorderDyObj = (DynamicObject) entryentity.get(i);
                tvs.set("salarycalcstyle", calBorderDyObj.getLong("salarycalcstyle.id"), i);
                tvs.set("attachcondition", calBorderDyObj.getLong("attachcondition"), i);
                DynamicObjectCollection multiBizDataColl = calBorderDyObj.getDynamicObjectCollection("calbordermulbd");
                tvs.set("calbordermulbd", multiBizDataColl, i);
            }
            model.batchCreateNewEntryRow("entryentity", tvs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
