/*
 * Builds a read-only view of one person's payroll calculation result and opens the pages behind
 * its accumulated and business data rows. beforeBindData loads the person record named by the pkId
 * parameter, then its result table, payroll group and calculation rule. It fills the header,
 * status label, totals and four entry grids from DTO lists built by the item result factories. The
 * task, person and salary file ids and a result flag are kept as strings in the page cache.
 * afterBindData and afterDoOperation read those values back, so beforeBindData must have run
 * first. afterBindData trims the operation columns by permission; afterDoOperation opens detail
 * pages filtered to this task and person.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.itemresult.AccDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BcDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BsItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SlItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SpItemResultFactory;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
 * Edit-form plugin whose data comes only from queries made during binding; nothing here writes
 * back to the stored records.
 */
public class CalItemDetailResultPlugin extends SWCCoreBaseBillEdit {

    /**
     * Used only on the non-recurring business data path, to trace the record ids, salary file id
     * and template id that decide the page opened.
     */
    private static Log log = LogFactory.getLog(CalItemDetailResultPlugin.class);

    /**
     * Key of the salary item grid, and also the name of the entry collection read from the
     * hsas_caltable record in initBaseInfo and initEntry.
     */
    private static final String HSAS_CALTABLEENTRY = "hsas_caltableentry";

    /**
     * Accumulated data grid; its current row drives the viewaccdetail operation.
     */
    private static final String HSAS_CALACCENTRY = "hsas_calaccentry";

    /**
     * Business data grid; setOperationColumnByPerm hides its per-row view action by permission and
     * cycle.
     */
    private static final String HSAS_CALBSENTRY = "hsas_calbsentry";

    /**
     * One grid that receives two DTO lists, the Bc factory rows first and then the Sp factory
     * rows.
     */
    private static final String HSAS_CALOHTERENTRY = "hsas_calohterentry";

    /**
     * States that switch the header to calingstatuslabel. Filled once in the static block and
     * afterwards only read with contains.
     */
    private static final Set<String> calingStatus = new HashSet<>(4);
    /**
     * States that switch the header to failstatuslabel; initBaseInfo tests this set before
     * calingStatus.
     */
    private static final Set<String> failStatus = new HashSet<>(6);

    static {
        calingStatus.add(CalStateEnum.PRECAL_CALED.getCode());
        calingStatus.add(CalStateEnum.TAX_CALED.getCode());
        calingStatus.add(CalStateEnum.APPROVALING.getCode());
        calingStatus.add(CalStateEnum.WAIT_APPROVALED.getCode());

        failStatus.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        failStatus.add(CalStateEnum.PULLTAX_ERROR.getCode());
        failStatus.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        failStatus.add(CalStateEnum.CANCELCAL_ERROR.getCode());
        failStatus.add(CalStateEnum.TAXCAL_ERROR.getCode());
        failStatus.add(CalStateEnum.APPROVALED_NOT_PASS.getCode());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A null result means the hsas_calperson record is gone, so the form cannot be filled.
        DynamicObject calPerson = initData();
        //特殊情况的数据处理
        if (calPerson == null) {        //核算人员已不存在
            // The error is shown on the parent view and pushed to it with sendFormAction before
            // this form closes. That way the message stays visible on the page the user returns
            // to.
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showErrorNotification(
                        ResManager.loadKDString("数据已不存在，请刷新页面。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
                getView().sendFormAction(parentView);
            }
            getView().close();
            return;
        }
        long taskId = calPerson.getLong("caltask.id");
        //保存taskId和calPersonId到缓存内，后续逻辑中会使用到
        getView().getPageCache().put("calTaskId", String.valueOf(taskId));
        getView().getPageCache().put("calPersonId", String.valueOf(calPerson.getLong("id")));
        getView().getPageCache().put("salaryFileId", String.valueOf(calPerson.getLong("salaryfile.id")));
        // Stored as "1" or "0"; setOperationColumnByPerm compares against "0" to hide both
        // operation columns.
        getView().getPageCache().put("isCalResult", calPerson.getBoolean("iscalresult") ? "1" : "0");
        // Order matters. initBaseInfo needs the result table and payroll group, and it returns the
        // calculation rule that initEntry needs for proration scales.
        DynamicObject calTable = initCalTable(calPerson);
        DynamicObject payrollgrpv = initPayrollgrpv(calPerson);
        initTab(calPerson);
        DynamicObject calRule = initBaseInfo(calPerson, calTable, payrollgrpv);
        initEntry(calPerson, calTable, payrollgrpv, calRule);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Permission trimming runs after binding because it walks the business data rows that
        // beforeBindData created.
        super.afterBindData(e);
        // 根据权限控制操作列的显示
        setOperationColumnByPerm();
    }

    /**
     * 根据权限控制是否允许查看累计/业务数据，若累计和业务数据的权限都关闭，则不显示操作列，否则只展示对应列
     */
    private void setOperationColumnByPerm() {
        //非核算结果数据不显示操作列
        String isCalResult = (String) getView().getPageCache().get("isCalResult");
        // Rows that are not calculation results get neither operation column, whatever the
        // permissions.
        if (SWCStringUtils.equals(isCalResult, "0")) {
            getView().setVisible(Boolean.FALSE, "accoperation");
            getView().setVisible(Boolean.FALSE, "bizdataoperation");
            return;
        }
        //判断查看累计数据结果权限
        long userId = RequestContext.get().getCurrUserId();
        //当前用户是否有累积数据结果的查看权限
        boolean accPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");
        if (!accPermFlag) {
            getView().setVisible(Boolean.FALSE, "accoperation");
        }
        //判断查看业务数据权限
        boolean recurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_recurbizdata",
                "47150e89000000ac");
        boolean nonRecurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_nonrecurbizdata",
                "47150e89000000ac");
        // With both business data permissions every row keeps its view action, so nothing below
        // needs to run.
        if (recurBizDataPermFlag && nonRecurBizDataPermFlag) {
            return;
        }
        // With only one permission, targetCycle holds the cycle value that may still be viewed.
        // For example, recurring access only gives "1", and every row whose bizitem.cycle is "0"
        // loses viewbizdata.
        String targetCycle;
        if (recurBizDataPermFlag) {
            targetCycle = "1";
        } else if (nonRecurBizDataPermFlag) {
            targetCycle = "0";
        } else {
            // Neither permission hides the whole column, so no per-row work is needed.
            getView().setVisible(Boolean.FALSE, "bizdataoperation");
            return;
        }
        EntryGrid bizDataGrid = this.getView().getControl(HSAS_CALBSENTRY);
        List<String> operationKeys = new ArrayList<>(1);
        operationKeys.add("viewbizdata");
        DynamicObject[] datas = bizDataGrid.getEntryData().getDataEntitys();
        // The grid row index matches the data entity array index, so hideOperateItems targets the
        // same row that was checked.
        for (int index = 0; index < datas.length; index++) {
            DynamicObject data = datas[index];
            if (!SWCStringUtils.equals(targetCycle, data.getString("bizitem.cycle"))) {
                bizDataGrid.hideOperateItems("bizdataoperation", index, operationKeys);
            }
        }
        // Refreshes the grid so the per-row hidden actions reach the client.
        this.getView().updateView(HSAS_CALBSENTRY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        int index = 0;
        DynamicObject entry = null;
        DynamicObject obj = null;
        switch (args.getOperateKey()) {
            case "viewaccdetail":
                //累计结果详情
                index = this.getModel().getEntryCurrentRowIndex(HSAS_CALACCENTRY);
                entry = this.getModel().getEntryRowEntity(HSAS_CALACCENTRY, index);
                obj = entry.getDynamicObject("accdata");
                // Rows with an empty reference open nothing, and the user gets no message.
                if (obj != null) {
                    openAccResultDetailPage(obj.getLong("id"));
                }
                break;
            case "viewbizdata":
                //业务数据明细
                index = this.getModel().getEntryCurrentRowIndex(HSAS_CALBSENTRY);
                entry = this.getModel().getEntryRowEntity(HSAS_CALBSENTRY, index);
                obj = entry.getDynamicObject("bizitem");
                if (obj != null) {
                    openBizDataListPage(obj.getLong("id"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开对应的累计结果数据
     */
    private void openAccResultDetailPage(long accId) {
        // Two-step lookup: first the hsas_accdetails links give the accresult ids tied to this
        // task and person. Then hsas_accresult is narrowed to those ids and the clicked
        // accumulator id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        //查询出已计算的任务-薪资档案的关联表
        QFilter accDetailFilter = new QFilter("caltask.id", "=", Long.valueOf((String) getView().getPageCache().get("calTaskId")));
        accDetailFilter.and(new QFilter("calPersonId", "=", Long.valueOf((String) getView().getPageCache().get("calPersonId"))));
        DynamicObjectCollection accDetails = helper.queryOriginalCollection("caltask.id,calpersonid,accresult.id",
                new QFilter[]{accDetailFilter});
        //获取到与任务关联的累计数据
        List<Long> accResultIdList = accDetails.stream().map(accDetail -> (accDetail.getLong("accresult.id")))
                .collect(Collectors.toList());

        // The same helper is reused by switching its entity, so the next query runs against
        // hsas_accresult.
        helper.setEntityName("hsas_accresult");
        QFilter accResultFilter = new QFilter("id", "in", accResultIdList);
        accResultFilter.and(new QFilter("acc.id", "=", accId));
        DynamicObject accResult = helper.queryOriginalOne("id", new QFilter[]{accResultFilter});
        // No matching accumulated result means the link or result was removed after the page
        // loaded, so the user is told to refresh.
        if (accResult == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Opens the detail form in a new main tab, in view mode, keyed by the found accresult id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_accresultdetailinfo");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("accResultId", accResult.getLong("id"));
        showParameter.setCustomParam("pageType", "view");
        getView().showForm(showParameter);
    }

    /**
     * 打开对应的业务数据
     */
    private void openBizDataListPage(long bizItemId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // Only the cycle is read; it decides below between the recurring and non-recurring pages.
        DynamicObject bizItem = helper.queryOriginalOne("cycle", new QFilter[]{new QFilter("id", "=", Long.valueOf(bizItemId))});
        if (bizItem == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // This list parameter is shown on the recurring path and the non-recurring history path.
        // The non-recurring new-data path opens a different form and drops it.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("bizItemId", bizItemId);
        helper.setEntityName("hsas_calbizdatarel");
        // hsas_calbizdatarel lists the business data ids that this task used for this person.
        QFilter calBizRelFilter = new QFilter("caltask.id", "=", Long.valueOf((String) getView().getPageCache().get("calTaskId")));
        Long calPersonId = Long.valueOf((String) getView().getPageCache().get("calPersonId"));
        calBizRelFilter.and(new QFilter("calpersonid", "=", calPersonId));
        DynamicObjectCollection allBizDataRels = helper.queryOriginalCollection("bizdataid,caltask.id,calpersonid",
                new QFilter[]{calBizRelFilter});
        List<Long> allBizDataIdList = allBizDataRels.stream().map(allBizDataRel -> (allBizDataRel.getLong("bizdataid")))
                .collect(Collectors.toList());
        // Restricts data to ids used by this calculation and to the clicked business item. The
        // same filter is applied to whichever entity is chosen below.
        QFilter bizDataFilter = new QFilter("id", "in", allBizDataIdList);
        bizDataFilter.and(new QFilter("bizitem.id", "=", bizItemId));
        // The generic list form shows the entity set by setBillFormId in each branch.
        showParameter.setFormId("bos_list");
        // Cycle "1" is recurring. This is the same value that setOperationColumnByPerm uses for
        // recurring permission, and any other value, null included, takes the non-recurring
        // branch.
        if (SWCStringUtils.equals(bizItem.getString("cycle"), "1")) {
            //定期业务数据
            helper.setEntityName("hsas_recurbizdata");
            showParameter.setBillFormId("hsas_recurbizdata");
            DynamicObjectCollection bizDatas = helper.queryOriginalCollection("id,bizitem.id", new QFilter[]{bizDataFilter});
            // No surviving data rows means the data changed after loading, so the same refresh
            // message is shown.
            if (CollectionUtils.isEmpty(bizDatas)) {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalItemDetailResultPlugin_1",
                        "swc-hsas-formplugin", new Object[0]));
                return;
            }
            List<Long> bizDataIdList = bizDatas.stream().map(bizData -> (bizData.getLong("id")))
                    .collect(Collectors.toList());
            //设置列表过滤参数
            showParameter.setCustomParam("filterIdList", bizDataIdList);
            getView().showForm(showParameter);
        } else {
            //不定期业务数据
            helper.setEntityName("hsas_nonrecurbizdata");
            showParameter.setBillFormId("hsas_nonrecurbizdata");
            DynamicObjectCollection bizDatas = helper.queryOriginalCollection("id,bizitem.id,bizdatarecord", new QFilter[]{bizDataFilter});
            if (CollectionUtils.isEmpty(bizDatas)) {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalItemDetailResultPlugin_1",
                        "swc-hsas-formplugin", new Object[0]));
                return;
            }

            // Collects distinct positive bizdatarecord ids; rows with a null or zero record id add
            // nothing.
            Set<Long> bizDataRecordIdSet = new HashSet<>(16);
            for (DynamicObject bizDataObj : bizDatas) {
                Long bizDataRecordId = bizDataObj.getLong("bizdatarecord");
                if (bizDataRecordId != null && bizDataRecordId > 0) {
                    bizDataRecordIdSet.add(bizDataRecordId);
                }
            }
            log.info("calItemDetailResultPlugin bizDataRecordIdSet is:" + bizDataRecordIdSet);

            // No record ids at all means the data rows have no record links, so they are shown in
            // the plain filtered list like the recurring path.
            if (bizDataRecordIdSet.size() == 0) {
                //历史数据
                List<Long> bizDataIdList = bizDatas.stream().map(bizData -> (bizData.getLong("id")))
                        .collect(Collectors.toList());

                //设置列表过滤参数
                showParameter.setCustomParam("filterIdList", bizDataIdList);
                getView().showForm(showParameter);
            } else {
                //新数据
                //不定期数据，重新打开不定期业务数据批量录入页面
                SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
                Long salaryFileId = Long.valueOf((String) getView().getPageCache().get("salaryFileId"));
                log.info("calItemDetailResultPlugin new salaryFileId is:" + salaryFileId);
                QFilter bizDataRecordFilter = new QFilter("id", "in", bizDataRecordIdSet);
                bizDataRecordFilter.and("salaryfile.id", "=", salaryFileId);
                DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("bizdataaccesstpl", new QFilter[]{bizDataRecordFilter});
                // Only the first returned record's template id is used. If no record matches, the
                // id stays 0 and the bizitemgroup parameter is left out.
                long bizItemGroupId = 0;
                if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                    bizItemGroupId = bizDataRecordArray[0].getLong("bizdataaccesstpl.id");
                }
                log.info("calItemDetailResultPlugin bizItemGroupId is:" + bizItemGroupId);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_bizdatarecordlist");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (bizItemGroupId != 0L) {
                    formShowParameter.setCustomParam("bizitemgroup", bizItemGroupId);
                }
                // A salary file id of 0 is not passed on; the record list page then gets only the
                // record ids.
                if (salaryFileId != null && salaryFileId != 0L) {
                    formShowParameter.setCustomParam("salaryFileId", salaryFileId);
                }
                // The ids go as the Set's string form, for example "[101, 102]", in HashSet
                // iteration order.
                formShowParameter.setCustomParam("bizDataRecordIds", bizDataRecordIdSet.toString());
                getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 初始化数据
     */
    private DynamicObject initData() {
        // The pkId parameter holds the hsas_calperson primary key despite the variable name. It
        // must be present as a numeric string, since parseLong throws otherwise.
        Long calTableId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("pkId"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String selectField = "id,name,caltask,salaryfile,calresultid,calstatus,iscalresult,isproration";
        // Selects the person fields and the caltask and salaryfile references that later steps
        // read through paths such as caltask.id.
        return helper.queryOne(selectField, calTableId);
    }

    private DynamicObject initCalTable(DynamicObject calPerson) {
        //取核算结果引用表
        Long calTableId = calPerson.getLong("calresultid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // May return null; initBaseInfo and initEntry each check for a null table before using it.
        return helper.queryOne("salaryitem,datasource,isnull,numvalue,datevalue,textvalue,calamountvalue,resultcover,slprorationindex,slstartdate,slenddate,proportion", calTableId);
    }

    private DynamicObject initPayrollgrpv(DynamicObject calPerson) {
        // Loads the payroll group version referenced by the task in full, because its currency and
        // amount precision are read later.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        //取核算任务的薪资核算组
        return helper.loadSingle(calPerson.getLong("caltask.payrollgroupv.id"));
    }

    private void initTab(DynamicObject calPerson) {
        String tabPrefix = ResManager.loadKDString("核算结果", "CalItemDetailResultPlugin_2", "swc-hsas-formplugin", new Object[0]);
        //姓名
        String salaryFileName = calPerson.getString("name");
        // Tab title is the localized prefix, " - ", and the person name.
        String showName = tabPrefix + " - " + salaryFileName;
        UpdateTabNameHelper.updateTabNameByWholeValue(getView(), showName);
    }

    private DynamicObject initBaseInfo(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv) {
        // Returns the calculation rule. It returns null when the payroll group or rule is missing,
        // and returns the rule without setting totals when the result table is missing.
        Long salaryFileId = calPerson.getLong("salaryfile.id");
        String personName = calPerson.getString("name");
        String calState = calPerson.getString("calstatus");
        this.getModel().setValue("salaryfile", salaryFileId);
        this.getModel().setValue("personname", personName);
        this.getModel().setValue("calstatus", calState);
        this.getModel().setValue("filenumber", calPerson.getString("salaryfile.number"));
        //设置计算状态显示哪个字段
        Label calStatusLabel;
        // Exactly one of the three status labels stays visible. Failure states win over
        // in-progress states, and every other state uses the default label.
        if (failStatus.contains(calState)) {
            calStatusLabel = this.getControl("failstatuslabel");
            getView().setVisible(Boolean.FALSE, "calingstatuslabel", "calstatuslabel");
            getView().setVisible(Boolean.TRUE, "failstatuslabel");
        } else if (calingStatus.contains(calState)) {
            calStatusLabel = this.getControl("calingstatuslabel");
            getView().setVisible(Boolean.FALSE, "failstatuslabel", "calstatuslabel");
            getView().setVisible(Boolean.TRUE, "calingstatuslabel");
        } else {
            calStatusLabel = this.getControl("calstatuslabel");
            getView().setVisible(Boolean.FALSE, "calingstatuslabel", "failstatuslabel");
            getView().setVisible(Boolean.TRUE, "calstatuslabel");
        }
        // Whichever label was chosen shows the state description from CalStateEnum.
        calStatusLabel.setText(CalStateEnum.getDesc(calState));

        Long calRuleId = calPerson.getLong("caltask.calrulev.id");
        // Header fields and status are already set, so a missing payroll group only leaves the
        // totals and entries empty.
        if (payrollgrpv == null) {
            return null;
        }
        DynamicObject calCurrency = payrollgrpv.getDynamicObject("currency");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // The rule's item entry fields are selected here because initEntry reads isconvert and the
        // custom proration precision from calruleitementry.
        DynamicObject calRule = helper.queryOne("totalsalary,netsalary,salaryitem.id,datasource,isconvert,customprorationrule.dataprecision.id", calRuleId);
        if (calRule == null) {
            return null;
        }
        Long totalSalaryId = calRule.getLong("totalsalary.id");
        Long netSalaryId = calRule.getLong("netsalary.id");
        if (calTable == null) {
            return calRule;
        }
        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        //设置应发合计和实发合计
        for (DynamicObject entry : salaryItemResults) {
            //根据薪资项目id判断是设置应发合计还是实发合计的值
            if (entry.getInt("slprorationindex") != 0) {
                continue;
            }
            Long salaryItemId = entry.getLong("salaryitem.id");
            // The two checks are independent, so an item that is both the total and the net salary
            // item sets both fields.
            if (totalSalaryId.equals(salaryItemId)) {
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                // Scales to the currency's amount precision using the item's rounding type. For
                // example, 1234.565 with precision 2 becomes 1234.57 under id 1010 (HALF_UP) and
                // 1234.56 under id 1020 (DOWN).
                BigDecimal calAmount = calamountvalue.setScale(calCurrency.getInt("amtprecision"), this.getRoundingMode(dataroundId));
                getModel().setValue("totalsalary", calAmount);
            }
            if (netSalaryId.equals(salaryItemId)) {
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                BigDecimal calAmount = calamountvalue.setScale(calCurrency.getInt("amtprecision"), this.getRoundingMode(dataroundId));
                getModel().setValue("netsalary", calAmount);
            }
        }
        // Refreshes the header total display after the values are set in the model.
        this.getView().updateView("totalsalary");
        return calRule;
    }

    /**
     * @return java.math.RoundingMode
     * @Description 根据进位类型id获取 进位枚举
     * @Param [dataRoundId]
     */
    public RoundingMode getRoundingMode(long dataRoundId) {
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        } else {
            return RoundingMode.HALF_UP;
        }
    }

    private void initEntry(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv, DynamicObject calRule) {
        // Without a result table, every grid is left as bound and no factory is called.
        if (calTable == null) {
            return;
        }
        Map<Long, String> dataTypeMap = getDataTypeMap();
        Map<Long, Integer> dataPrecisionMap = instanceDataPrecisionMap();

        Long mainId = calPerson.getLong("id");
        Long calTableId = calTable.getLong("id");
        Boolean isProration = calPerson.getBoolean("isproration");
        // All proration columns in the three grids follow the person's isproration flag.
        this.getView().setVisible(isProration,
                new String[]{"prorationindex", "bsprorationindex", "otherprorationindex", "proportion"});


        DynamicObject calCurrency = payrollgrpv.getDynamicObject("currency");
        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        Date calTableStartDate = calPerson.getDate("caltask.startdate");
        Date calTableEndDate = calPerson.getDate("caltask.enddate");
        String isCalResult = calPerson.getString("iscalresult");
        /** 获取折算公式中选择的薪资项目和薪资项目的保留小数的映射关系 */
        Map<Long, Integer> proportionScaleMap;
        // With proration on, rule entries whose isconvert is "2" map their salary item id to a
        // scale looked up by precision id. For example, item 500 with precision 7, where precision
        // 7 has scale 4, gives 500 → 4. An id absent from the enabled precision map gives a null
        // scale.
        if (isProration) {
            DynamicObjectCollection calRuleEntrys = calRule.getDynamicObjectCollection("calruleitementry");
            proportionScaleMap = new HashMap<>(calRuleEntrys.size());
            for (DynamicObject entry : calRuleEntrys) {
                if (SWCStringUtils.equals("2", entry.getString("isconvert"))) {
                    proportionScaleMap.put(entry.getLong("salaryitem.id"), dataPrecisionMap.get(entry.getLong("customprorationrule.dataprecision.id")));
                }
            }
        } else {
            proportionScaleMap = new HashMap<>(0);
        }
        // Builds the salary item DTOs from the result table rows; initSalaryItemResult casts each
        // to StItemResultDTO.
        SlItemResultFactory slItemResultFactory = new SlItemResultFactory(calTableId, isProration, calCurrency, salaryItemResults, calRule, dataPrecisionMap,
                calTableStartDate, calTableEndDate, proportionScaleMap);
        slItemResultFactory.setIsCalResult(isCalResult);
        // dataTypeMap is shared by every factory call below, so the data types are queried once
        // per binding.
        List<BaseItemResultDTO> stItemResultDTOS = slItemResultFactory.createItemResultDTOList(dataTypeMap);
        initSalaryItemResult(mainId, stItemResultDTOS);

        //累计数据结果集合分页
        AccDataResultFactory accDataResultFactory = new AccDataResultFactory(calTableId, isProration, calCurrency, mainId, calPerson);
        List<BaseItemResultDTO> accDataResultDTOS = accDataResultFactory.createItemResultDTOList(dataTypeMap);
        initAccDataResult(accDataResultDTOS);

        //业务数据结果集合分页
        BsItemResultFactory bsItemResultFactory = new BsItemResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bsItemResultDTOS = bsItemResultFactory.createItemResultDTOList(dataTypeMap);
        initBsDataResult(bsItemResultDTOS);

        // The Bc and Sp lists are not shown separately; both go into the other-items grid.
        BcDataResultFactory bcDataResultFactory = new BcDataResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bcItemResultDTOS = bcDataResultFactory.createItemResultDTOList(dataTypeMap);

        //其他栏目数据集合分页
        SpItemResultFactory spItemResultFactory = new SpItemResultFactory(calTableId, isProration, dataPrecisionMap, calCurrency, calTableStartDate, calTableEndDate);
        List<BaseItemResultDTO> spItemResultDTOS = spItemResultFactory.createItemResultDTOList(dataTypeMap);

        initOtherItemResult(bcItemResultDTOS, spItemResultDTOS);
    }

    private Map<Long, String> getDataTypeMap() {
        // Maps the ids of enabled data types with status "C" to their showtype, for the factories
        // to use.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] query = helper.query("id,showtype", new QFilter[]{filter});
        Map<Long, String> dataMap = new HashMap<>(16);
        for (DynamicObject data : query) {
            Long id = data.getLong("id");
            String showType = data.getString("showtype");
            dataMap.put(id, showType);
        }

        return dataMap;
    }

    private Map<Long, Integer> instanceDataPrecisionMap() {
        // Maps enabled precision ids to their scale; used for the proration scales and passed to
        // two factories.
        Map<Long, Integer> dataprecisionMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject[] objects = helper.query("id,scale", new QFilter[]{filter});
        for (DynamicObject dynamicObject : objects) {
            dataprecisionMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return dataprecisionMap;
    }

    private void initSalaryItemResult(Long mainId, List<BaseItemResultDTO> stItemResultDTOS) {
        // Fills the salary item grid as a tree. Parent rows have pid 0 and children carry their
        // parent's entry id as pid. A parent and its children share stseq index+1, so the third
        // item and its two children give three rows with stseq 3.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("id");
        setter.addField("pid");
        setter.addField("salaryitem");
        setter.addField("stseq");
        setter.addField("stdatatype");
        setter.addField("stresult");
        setter.addField("proportion");
        setter.addField("prorationindex");
        setter.addField("ststartdate");
        setter.addField("stenddate");
        setter.addField("datasource");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //查询该核算任务是否覆盖过当前项目
        List<Long> itemIdList = stItemResultDTOS.stream().map(BaseItemResultDTO::getItemId).collect(Collectors.toList());
        // Item ids that have saved cover data for this person, queried once for the whole list.
        List<Long> hasCoverDataItemList = assembleItemCoverDataList(mainId, itemIdList);

        // Rows are replaced inside beginInit and endInit, and deleteEntryData runs first so a
        // rebind does not append duplicate rows.
        model.beginInit();
        for (int index = 0; index < stItemResultDTOS.size(); index++) {
            StItemResultDTO resultDTO = (StItemResultDTO) stItemResultDTOS.get(index);
            //若指标覆盖过，则不展示其他明细数据
            boolean hasCover = hasCoverDataItemList.contains(resultDTO.getItemId());
            // A covered item shows data source "4", and its child rows are left out.
            String dataSource = hasCover ? "4" : resultDTO.getDataSource();
            // Parent rows always get a null proportion; only child rows carry one.
            setter.addRow(new Object[]{resultDTO.getEntryId(), 0, resultDTO.getItemId(), index + 1, resultDTO.getDataType(), resultDTO.getItemResult(), null, resultDTO.getProrationIndex(),
                    resultDTO.getStartDate(), resultDTO.getEndDate(), dataSource});
            if (!hasCover) {
                List<StItemResultDTO> childItemResultDTOList = resultDTO.getChildItemResultList();
                for (StItemResultDTO childItemResultDTO : childItemResultDTOList) {
                    setter.addRow(new Object[]{childItemResultDTO.getEntryId(), resultDTO.getEntryId(), childItemResultDTO.getItemId(), index + 1,
                            childItemResultDTO.getDataType(), childItemResultDTO.getItemResult(), childItemResultDTO.getProportion(), childItemResultDTO.getProrationIndex(),
                            childItemResultDTO.getStartDate(), childItemResultDTO.getEndDate(), childItemResultDTO.getDataSource()});
                }
            }
        }
        model.deleteEntryData(HSAS_CALTABLEENTRY);
        model.batchCreateNewEntryRow(HSAS_CALTABLEENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALTABLEENTRY);
    }

    /**
     * @return java.util.List<java.lang.Long>
     * @Description 组装指标被覆盖数据的列表
     * @Param [mainId]
     * @Param [itemIdList]
     */
    private List<Long> assembleItemCoverDataList(Long mainId, List<Long> itemIdList) {
        // Returns the salary item ids of this person's hsas_calresultcoverdata records, or an
        // empty list when there are none. An id may repeat, which the contains check above
        // ignores.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "=", mainId);
        filter.and("salaryitem", "in", itemIdList);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("salaryitem.id", new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        return dynamicObjects.stream().map(single -> (single.getLong("salaryitem.id"))).collect(Collectors.toList());
    }

    private void initAccDataResult(List<BaseItemResultDTO> accDataResultDTOS) {
        // Each DTO's item id goes into accdata, and viewaccdetail later passes that id as the
        // accumulator id.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("accdata");
        setter.addField("accresult");
        setter.addField("acstartdate");
        setter.addField("acenddate");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int index = 0; index < accDataResultDTOS.size(); index++) {
            AccItemResultDTO resultDTO = (AccItemResultDTO) accDataResultDTOS.get(index);
            // Rows are added in factory order, so the grid shows the factory's ordering unchanged.
            setter.addRow(new Object[]{resultDTO.getItemId(), resultDTO.getItemResult(), resultDTO.getStartDate(), resultDTO.getEndDate()});
        }
        model.deleteEntryData(HSAS_CALACCENTRY);
        model.batchCreateNewEntryRow(HSAS_CALACCENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALACCENTRY);
    }

    private void initBsDataResult(List<BaseItemResultDTO> bsDataResultDTOS) {
        // Each DTO's item id goes into bizitem, the reference that viewbizdata and the cycle
        // permission check both read.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("bizitem");
        setter.addField("bsresult");
        setter.addField("bsprorationindex");
        setter.addField("bsstartdate");
        setter.addField("bsenddate");
        setter.addField("bscalblock");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int index = 0; index < bsDataResultDTOS.size(); index++) {
            BsItemResultDTO resultDTO = (BsItemResultDTO) bsDataResultDTOS.get(index);
            setter.addRow(new Object[]{resultDTO.getItemId(), resultDTO.getItemResult(), resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
        }
        model.deleteEntryData(HSAS_CALBSENTRY);
        model.batchCreateNewEntryRow(HSAS_CALBSENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALBSENTRY);
    }

    private void initOtherItemResult(List<BaseItemResultDTO> bcItemResultDTOS, List<BaseItemResultDTO> spItemResultDTOS) {
        // Rows from both lists go through one setter, Bc rows first and then Sp rows, and replace
        // the other-items grid in a single batch.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("itemtype");
        setter.addField("itemnumber");
        setter.addField("itemname");
        setter.addField("datatype");
        setter.addField("result");
        setter.addField("otherprorationindex");
        setter.addField("startdate");
        setter.addField("enddate");
        setter.addField("othercalblock");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        //基础数据有出错则给提示
        boolean isHaveError = false;
        for (int index = 0; index < bcItemResultDTOS.size(); index++) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO) bcItemResultDTOS.get(index);
            // A Bc result flagged as an error is not shown. One such row is enough for the tip
            // below, which appears once however many rows fail.
            if (resultDTO.getError()) {
                //打全局消息
                isHaveError = true;
            } else {
                setter.addRow(new Object[]{resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(), resultDTO.getDataType(),
                        resultDTO.getItemResult(), resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
            }
        }
        if (isHaveError) {
            getView().showTipNotification(ResManager.loadKDString("存在已被修改或删除的薪酬基础数据，详细结果无法提供查询。", "CalItemDetailResultPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }

        // Sp results have no error check, so every one of them becomes a row.
        for (int index = 0; index < spItemResultDTOS.size(); index++) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO) spItemResultDTOS.get(index);
            setter.addRow(new Object[]{resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(), resultDTO.getDataType(),
                    resultDTO.getItemResult(), resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
        }
        model.deleteEntryData(HSAS_CALOHTERENTRY);
        model.batchCreateNewEntryRow(HSAS_CALOHTERENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALOHTERENTRY);
    }

}
