/*
 * Backs the edit form for a single accumulation result and keeps its dependent fields consistent
 * as the user fills it in. Changing the accumulation account decides whether the salary file and
 * currency are required and editable. It also derives the start and end dates from the account's
 * period settings. Entering a result value replaces the adjustment entry with one initial row. The
 * account and salary file pickers are narrowed by permitted organizations and by the selected
 * employee, and the embedded detail list is filtered to the current result at bind time and on
 * every list filter event. Saving flags the record as an adjustment and, on success, switches the
 * form to view mode.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.jetbrains.annotations.NotNull;

/**
 * AccResultBaseEdit 累计结果基础变更表单
 *
 */
public class AccResultBaseEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent>, SetFilterListener {
    /**
     * 字段：累计总额
     */
    private static final String FIELD_ACC_KEY = "acc";
    /**
     * 字段：档案编号
     */
    private static final String FIELD_SALARYFILE_KEY = "salaryfile";
    /**
     * 字段：实例数
     */
    private static final String FIELD_INSTANCENUM_KEY = "instancenum";
    /**
     * 变更实例数默认值1
     */
    private static final int DEFAULT_NUM = 1;
    /**
     * 微调出的累计结果是微调数据
     */
    private static final String ISADJUST_YES = "1";
    /**
     * 微调信息页签关联列表
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Wires the handlers used below: the account and salary file pickers both route to
     * beforeF7Select, the salary file's detail view routes to accept, and the detail list's filter
     * event routes to setFilter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accEdit = this.getControl(AccResultBaseEdit.FIELD_ACC_KEY);
        accEdit.addBeforeF7SelectListener(this);
        BasedataEdit fileEdit = this.getControl(AccResultBaseEdit.FIELD_SALARYFILE_KEY);
        fileEdit.addBeforeF7SelectListener(this);
        fileEdit.addBeforeF7ViewDetailListener(this);
        BillList billlistap = this.getView().getControl(AccResultBaseEdit.BILLLISTAP);
        billlistap.addSetFilterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 实例数默认为1
        this.getModel().setValue(AccResultBaseEdit.FIELD_INSTANCENUM_KEY, DEFAULT_NUM);
        //重刷单据后，重置界面修改状态
        this.getModel().setDataChanged(false);
        // Adding the filter before binding restricts the list's first load to this result's rows;
        // setFilter repeats the same condition for later loads.
        BillList billlistap = this.getView().getControl(AccResultBaseEdit.BILLLISTAP);
        //累计结果明细增加过滤条件
        QFilter filter = this.getAccDetailQFilter();
        billlistap.getFilterParameter().getQFilters().add(filter);
    }

    /**
     * 累计结果明细增加过滤条件
     *
     * @return QFilter
     */
    @NotNull
    private QFilter getAccDetailQFilter() {
        // The detail list is limited to the current result, with fixed id conditions on person and task.
        QFilter filter = new QFilter("accresult.id", QCP.equals, this.getModel().getDataEntity().getPkValue());
        // All three conditions are joined with and, so only rows of this result whose person id
        // and task id are both zero are listed.
        filter.and("calpersonid", QCP.equals, 0L);
        filter.and("caltask.id", QCP.equals, 0L);
        return filter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The flag is written before the save runs, so it is part of the data being saved; other
        // operations leave it untouched.
        if ("save".equals(operate.getOperateKey())){
            this.getModel().setValue("isadjust", ISADJUST_YES);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only a successful save hides the save button and switches to view status; a failed save
        // keeps the form editable so the user can correct it.
        if ("save".equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the account, employee, result value and start date fields get a reaction here; the
        // base implementation is not called.
        String fieldKey = e.getProperty().getName();
        if (AccResultBaseEdit.FIELD_ACC_KEY.equals(fieldKey)) {
            // 切换账户时，设置档案编号、币别是否必录、以及是否可编辑，以及结果值、结束日期的计算
            this.setFieldValeAndState(e);
        } else if ("employee".equals(fieldKey)) {
            // 切换计薪人员时，清空档案编号
            this.getModel().setValue(FIELD_SALARYFILE_KEY, null);
        } else if ("resultvalue".equals(fieldKey)) {
            //结果值改变时，向累计结果调整页签添加数据
            this.addAdJustEntryValue(e);
        } else if ("startdate".equals(fieldKey)) {
            //开始日期变更联动结束日期
            ChangeData changeData = e.getChangeSet()[0];
            // Only the first change in the set is read; a cleared start date or an empty account
            // makes setEndDateValue return without touching enddate.
            Date startDate = (Date) changeData.getNewValue();
            DynamicObject acc = (DynamicObject) this.getModel().getValue(FIELD_ACC_KEY);
            this.setEndDateValue(startDate, acc);
        }
    }

    /**
     * Derives enddate as the start plus one period, minus one day, at 23:59:59; period types other
     * than the four handled ones get the fixed far end. A null start or account leaves enddate as
     * it is.
     */
    private void setEndDateValue(Date startDate, DynamicObject acc) {
        if (startDate == null || acc == null){
            return;
        }
        String periodType = acc.getString("periodtype");
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        if ("1".equals(periodType)) {
            //按年
            startCal.add(Calendar.YEAR, 1);
            // Stepping back one day after adding the period gives the last day inside it, so a
            // start on the 1st of March ends on the last day of February of the next year, whether
            // that is the 28th or the 29th.
            startCal.add(Calendar.DATE, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            this.getModel().setValue("enddate", startCal.getTime());
        } else if ("5".equals(periodType)) {
            //按半年
            startCal.add(Calendar.MONTH, 6);
            startCal.add(Calendar.DATE, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            this.getModel().setValue("enddate", startCal.getTime());
        } else if ("2".equals(periodType)) {
            //按季
            startCal.add(Calendar.MONTH, 3);
            // Example: a start on the 15th of January moves to the 15th of April, then back to the
            // 14th of April at 23:59:59.
            startCal.add(Calendar.DATE, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            this.getModel().setValue("enddate", startCal.getTime());
        } else if ("3".equals(periodType)) {
            //按月
            startCal.add(Calendar.MONTH, 1);
            startCal.add(Calendar.DATE, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            this.getModel().setValue("enddate", startCal.getTime());
        } else {
            //其它周期结束日期取2199-12-31 23:59:59
            startCal.set(2199, 11, 31, 23, 59, 59);
            this.getModel().setValue("enddate", startCal.getTime());
        }
    }

    /**
     * 向累计结果调整页签添加数据，初始化时存一条
     *
     * @param e 改变数据集
     */
    private void addAdJustEntryValue(PropertyChangedArgs e) {
        // Only the first changed row is used; clearing the value returns early and keeps the
        // existing adjustment rows.
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal resultValue = (BigDecimal) changeData.getNewValue();
        if (resultValue == null) {
            return;
        }
        // The cast gives access to deleteEntryData and batchCreateNewEntryRow, which this method
        // needs on the concrete model type.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //删除累计结果调整页签之前添加的数据
        model.deleteEntryData("adjustentry");
        //数据放到累计结果调整页签中
        model.beginInit();
        // The entry was emptied just above, so after this batch it holds exactly one row for the
        // latest result value rather than one per edit.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("adjustamount");//调整值
        vs.addField("adjustdescript");//调整说明
        vs.addField("adjusttime");//调整时间
        vs.addField("adjustperson");//调整人
        String adjustDescript = ResManager.loadKDString("初始化", "AccResultBaseEdit_2", "swc-hsas-formpugin");
        // Values follow the addField order: amount, the localized description, the current time
        // and the current user's id.
        vs.addRow(new Object[]{resultValue, adjustDescript, new Date(), RequestContext.get().getCurrUserId()});
        model.batchCreateNewEntryRow("adjustentry", vs);
        model.endInit();
        // beginInit and endInit bracket the batch insert; this refresh then redraws only the
        // adjustment entry so the new row shows.
        this.getView().updateView("adjustentry");
    }

    /**
     * 切换账户时，设置档案编号、币别是否必录、以及是否可编辑，以及结果值、结束日期的计算
     *
     * @param e 改变数据集
     */
    private void setFieldValeAndState(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject accObj = (DynamicObject) changeData.getNewValue();
        // A cleared account returns early, so the salary file, currency and date fields keep their
        // current state and values.
        if (accObj == null) {
            return;
        }
        String accDimension = accObj.getString("accdimension");
        BasedataEdit salaryFileEdit = this.getControl(AccResultBaseEdit.FIELD_SALARYFILE_KEY);
        // Dimension 2 makes the salary file required and editable; any other dimension clears and
        // disables it, so no leftover file stays on a record that does not use one.
        if ("2".equals(accDimension)) {
            // 作累计结果档案是否必录
            salaryFileEdit.setMustInput(true);
            this.getView().setEnable(Boolean.TRUE, new String[]{AccResultBaseEdit.FIELD_SALARYFILE_KEY});
        } else {
            salaryFileEdit.setMustInput(false);
            this.getModel().setValue(AccResultBaseEdit.FIELD_SALARYFILE_KEY, null);
            // 设置为不可编辑状态
            this.getView().setEnable(Boolean.FALSE, new String[]{AccResultBaseEdit.FIELD_SALARYFILE_KEY});
        }
        // Currency follows the account's data type the same way: it is required and editable for
        // that type id, and otherwise cleared and disabled.
        long dataTypeId = accObj.getLong("datatype.id");
        BasedataEdit currencyEdit = this.getControl("currency");
        // 1020表示货币
        if (1020L == dataTypeId) {
            currencyEdit.setMustInput(true);
            this.getView().setEnable(Boolean.TRUE, new String[]{"currency"});
        } else {
            currencyEdit.setMustInput(false);
            this.getModel().setValue("currency", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
        }
        // 开始日期与结束日期的计算
        this.setStartAndEndDate(accObj);
    }

    /**
     * 开始日期与结束日期的计算
     *
     * @param accObj 累计选择账户
     */
    private void setStartAndEndDate(DynamicObject accObj) {
        // Computes startdate from the account's period settings and today's date, then derives
        // enddate; enddate is made read-only in every branch because it is always derived.
        String periodType = accObj.getString("periodtype");
        Calendar nowTime = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        // 结束日期不可编辑
        this.getView().setEnable(Boolean.FALSE, new String[]{"enddate"});
        // 开始日期
        // 4表示永久；1表示按年；5表示半年；2表示按季；3表示按月
        if ("4".equals(periodType)) {
            nowTime.set(2199, 11, 31, 23, 59, 59);
            this.getModel().setValue("enddate", nowTime.getTime());
            // 开始日期取账户的开始日期，结束日期 2199/12/31 23:59:59
            if (!"2".equals(accObj.getString("startdatetype"))) {
                this.getModel().setValue("startdate", accObj.getDate("startdate"));
            }
        } else if ("1".equals(periodType) || "5".equals(periodType) || "2".equals(periodType)) {
            time.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
            // startmonth is 1-based while Calendar months are 0-based, hence the minus one.
            // Example: startmonth 4 and startday 1 give the first of April this year at midnight,
            // and a yearly account then ends on the 31st of March next year at 23:59:59.
            time.set(Calendar.MONTH, (Integer.parseInt(accObj.getString("startmonth"))) - 1);
            time.set(Calendar.DAY_OF_MONTH, accObj.getInt("startday"));
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            this.getModel().setValue("startdate", time.getTime());
            // 结束日期
            this.setEndDateValue(time.getTime(), accObj);
        } else {
            // Monthly and any other period types start on the account's start day in the current
            // month and year; setEndDateValue then adds one month for type 3 or uses the fixed far
            // end for anything else.
            time.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
            time.set(Calendar.MONTH, (nowTime.get(Calendar.MONTH)));
            time.set(Calendar.DAY_OF_MONTH, accObj.getInt("startday"));
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            this.getModel().setValue("startdate", time.getTime());
            // 结束日期
            this.setEndDateValue(time.getTime(), accObj);
        }
    }

    //累计单据F7过滤
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Narrows picker lists by field: accounts by an empty accdimitementry and by permitted
        // organizations, salary files by the chosen employee. New conditions are appended to any
        // existing list filters, or become the filter list when there is none.
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(10);
        if (FIELD_ACC_KEY.equals(fieldKey)) {
            //增加控制，累计结果调整中的累计总额和变更类型中的累计总额，不能都被引用
            qFilters.add(QFilter.isNull("accdimitementry"));
            //新增鉴权，此处累计总额的过滤受累计结果的权限控制。
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                    "29",
                    "/UHMBBGZQ65X",
                    "hsas_accresult",
                    "47150e89000000ac");
            // A null permission result restricts accounts to organization id 0. Full organization
            // permission adds no organization condition. Otherwise only the permitted
            // organizations are allowed.
            if(hasPermOrgResult == null){
                qFilters.add(new QFilter("org.id", QCP.equals,0L));
            }else if(!hasPermOrgResult.hasAllOrgPerm()){
                qFilters.add(new QFilter("org.id", QCP.in,hasPermOrgResult.getHasPermOrgs()));
            }
            if (showParameter.getListFilterParameter().getQFilters() != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        } else if (FIELD_SALARYFILE_KEY.equals(fieldKey)) {
            DynamicObject data = this.getModel().getDataEntity();
            DynamicObject person = data.getDynamicObject("employee");
            // Salary files are filtered by employee, so without one the picker is cancelled and
            // the user is told to choose the employee first.
            if (person == null) {
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择计薪人员后再选择档案编号。", "AccResultBaseEdit_0", "swc-hsas-formpugin"));
                return;
            }
            // Only the selected employee's salary files are offered, which fits propertyChanged
            // clearing salaryfile whenever the employee changes.
            QFilter filter = new QFilter("employee", QCP.equals, person.getLong("id"));
            qFilters.add(filter);
            if (showParameter.getListFilterParameter().getQFilters() != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }

    /**
     * 档案编号查看详情
     *
     * @param event 查看详情事件
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        BasedataEdit base = (BasedataEdit) event.getSource();
        String key = base.getFieldKey();
        if (FIELD_SALARYFILE_KEY.equals(key)) {
            // The default detail view is cancelled so that only the form opened by the helper
            // appears; fields other than the salary file keep the default behavior.
            event.setCancel(true);
            SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView((Long) event.getPkId(), this.getView(),"true");
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        //累计结果明细增加过滤条件
        QFilter filter = this.getAccDetailQFilter();
        // Re-applies the detail filter on each list filter event, so refreshing or paging the list
        // keeps it limited to this result.
        setFilterEvent.getQFilters().add(filter);
    }
}
