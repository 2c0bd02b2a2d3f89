/*
 * Drives the edit form of a salary approval bill: on first load it builds a data overview from the
 * template's enabled overview entries and embeds the detail form in a container, and on save or
 * submit it filters the cached calculation-person ids, rebuilds the calentryentity rows and runs a
 * nested save with confirm set. Page cache and the per-page AppCache carry state between these
 * steps, chiefly entryCalTableIds, deleteCalTableIds, allAddCalPersons, changeTplCalPersons,
 * failMessage and saveFailTitle. The overview path fills the item sets and per-task maps in
 * setOverViewType, then for each task queries person rows and result tables, pivots one column per
 * salary item and aggregates before ApproveSettingHelper renders the text.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsas.common.dto.NumItemsDTO;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资审批单编辑界面
 */
public class CalApproveBillEdit extends AbstractBillPlugIn {

    /**
     * Used only by the overview query path, to log the selected columns, field sets and id lists
     * at each stage of building the datasets.
     */
    protected static final Log logger = LogFactory.getLog(CalApproveBillEdit.class);

    protected static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * 项目配置，布尔
     */
    private List<String> booleanItems = new ArrayList<>(10);
    /**
     * 项目配置,文本
     */
    private Set<NumItemsDTO> textItems = new HashSet<>(16);
    /**
     * 项目配置,日期
     */
    private Set<NumItemsDTO> dateItems = new HashSet<>(16);
    /**
     * 项目配置,数字
     */
    private Set<NumItemsDTO> numItems = new HashSet<>(16);
    /**
     * 项目配置,金额
     */
    private Set<NumItemsDTO> calamountItems = new HashSet<>(16);

    /**
     * Always merged into the caltable select by addMustColumns, so the entry columns that
     * formatDataSet pivots are present; "id" is the grouping key that folds the entry rows of one
     * result table into one row.
     */
    private static final List<String> MUST_COLUMNS = Lists.newArrayList("id", "hsas_caltableentry.salaryitem", "hsas_caltableentry.textvalue", "hsas_caltableentry.datevalue", "hsas_caltableentry.numvalue", "hsas_caltableentry.calamountvalue");

    /**
     * Plain column names taken from overview entries whose selectfield carries the "other_"
     * prefix, with the prefix stripped; nothing in this class clears it, so repeated loadOverView
     * calls only add to it.
     */
    private Set<String> selectCols = new HashSet<>(16);

    /**
     * Per calculation task id, maps an aggregate column alias (selectField_valueType, prefixed
     * with "sys_" for total and net salary) to its valueType; groupDataSet reads it to choose
     * between sum and count.
     */
    private Map<Long, Map<String, String>> taskOverViewTypeMap = new HashMap<>(16);

    /**
     * Per calculation task id, maps an overview display name to the dataset column alias that
     * holds its value; passed as-is to ApproveSettingHelper.setOverViewText.
     */
    private Map<Long, Map<String, String>> taskSelectFieldMap = new HashMap<>(16);

    /**
     * Person columns read from the calperson rows rather than from the caltable query, so
     * queryRawTableSet and groupDataSet skip them; the LinkedHashSet keeps their insertion order.
     */
    private LinkedHashSet<String> calPersonColList = new LinkedHashSet<>(Arrays.asList("salaryfilev.number", "personhrv.name", "salaryfile.employee.empnumber", "empnumber"));
    /**
     * Serves both as the operation key handled in beforeDoOperation and as the callback id of the
     * confirm box, so confirmCallBack can match it.
     */
    private static final String CHANGETPL = "changetpl";
    /**
     * Callback id of the confirm shown when some referenced calculation tasks can no longer be
     * found; a Cancel result on it closes the view.
     */
    private static final String DELETE_DATA_CALLBACK = "delete_data_callback";

    /**
     * One-time initialisation on first load: stores the workflow message id, applies the "F"
     * status lock, shows the flex panel, then loads the overview and, if that succeeds, checks
     * changed results and embeds the detail form.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 当加载数据后
        String isFirstIn = getView().getPageCache().get("isFirstIn");
        if (StringUtils.isEmpty(isFirstIn)) {
            getView().getPageCache().put("isFirstIn", "true");
            // The msgId custom parameter comes from the parent page's show parameter; with no
            // parent view the cached wfMessageId is null.
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            IFormView parentView = getView().getViewNoPlugin(parentPageId);
            String msgId = parentView == null ? null : (String) parentView.getFormShowParameter().getCustomParam("msgId");
            getView().getPageCache().put("wfMessageId", msgId);
            isAbandonedStatus();
            showUnfoldFlex();
            // 加载数据总览
            if (!loadOverView()) {
                return;
            }
            // 薪资结果被修改后不可查看
            String billStatus = getModel().getDataEntity().getString("billstatus");
            billResultChangeCannotView(billStatus);
            // 加载审批单明细
            loadSummary();
        }
    }

    /**
     * Turns a user save or submit into a filtered rebuild of the entry rows followed by a nested
     * save, and handles the refresh-overview, change-template and unsubmit keys.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        SWCPageCache pageCache = new SWCPageCache(getView());
        // The current key is cached as operakey on every operation, before any cancellation below.
        pageCache.put("operakey", opKey);
        // invokeSaveOperation sets confirm to "true", so the nested save it fires skips the
        // rebuild block below and does not start another nested save.
        boolean idConfirm = Boolean.parseBoolean(formOperate.getOption()
                .getVariableValue("confirm", String.valueOf(false)));

        if (!idConfirm && ("save".equals(opKey) || "submit".equals(opKey))) {
            // The map's keys are calculation-person ids as strings; it is filled elsewhere, and
            // buildErrorMsg removes keys from it.
            Map<String, Integer> map =(Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
            // An empty map that is present means the user removed every detail row; a null map
            // falls through, and initEntryEntity then returns an empty list, so that case is
            // cancelled further down with the same tip.
            if(map != null && map.isEmpty()){
                // 明细被清空时提示用户
                getView().showTipNotification(ResManager.loadKDString("薪资明细不能为空", "CalApproveBillEdit_1",
                        "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else if ("save".equals(opKey)){
                // In this branch a user save is always cancelled; the real save is the nested one
                // fired by invokeSaveOperation. A submit is not cancelled here and continues after
                // that nested save.
                args.setCancel(true);
            }
            // Rebuilds calentryentity from the ids that pass the checks in getMatchCalTableInfo
            // and returns those ids in query order.
            List<Long> successList = this.initEntryEntity(map);
            if ( CollectionUtils.isEmpty(successList)) {
                getView().showTipNotification(
                        ResManager.loadKDString("薪资明细不能为空", "CalApproveBillEdit_1",
                                "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                // When every record was removed, the removal reasons cached by
                // getMatchCalTableInfo are still shown and the summary fields are refreshed before
                // returning.
                this.checkIsNeedShowConfirm();
                this.updateSummary();
                return ;
            }
            //在 cache 中缓存将要删除的核算记录id 集合
            updateDeleteCalTableCache(pageCache, successList);
            // The original key travels as operatype, so checkIsNeedUpdateSummary can tell a user
            // save from the save fired on the way to a submit.
            this.invokeSaveOperation(opKey);
        }

        switch (opKey) {
            case "refreshoverview":
                // 刷新数据总览
                this.loadOverView();
                break;
            case CHANGETPL:
                this.changeTplConfirm();
                break;
            case "unsubmit":
                //判断是否是已提交状态，只有已提交状态才可以撤销
                String billStatus = getModel().getDataEntity().getString("billstatus");
                // Only status "B" lets unsubmit go ahead; any other status shows the error and
                // cancels the operation.
                if ("B".equals(billStatus)) {
                    return;
                }
                getView().showErrorNotification(ResManager.loadKDString("单据状态必须是已提交才能撤销。", "CalApproveBillEdit_9", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * Post-processing per operation: modify unlocks fields, submit and unsubmit show their
     * results, save refreshes summary, removal reasons and both embedded views; every path ends
     * with the task status update.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing result skips everything below, including the task status update.
        if (operationResult == null) {
            return;
        }
        HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
        String operateKey = args.getOperateKey();
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put("operakey", operateKey);

        switch (operateKey) {
            case "modify":
                this.checkIsNeedHideInfo(operationResult);
                break;

            case "submit":
                this.showSubmitBillResult(operationResult, helper);
                this.removePageCache(operationResult);
                break;

            case "unsubmit":
                this.showUnsubmitResult(operationResult, helper);
                break;

            case "save":
                this.checkIsNeedUpdateSummary(args, operationResult);
                this.checkIsNeedShowConfirm();
                this.removePageCache(operationResult);
                // currentIndex is dropped before the detail form is reloaded, so the new detail
                // page does not find the old value.
                getPageCache().remove("currentIndex");
                loadSummary();
                loadOverView();
                break;
            default:
                break;
        }
        // Runs whether or not the operation succeeded; only the save, submit and unsubmit keys
        // touch the tasks.
        this.updateCalPayRollTaskStatus(operateKey);
    }

    /**
     * Dispatches the two confirm boxes this form opens by callback id; unknown ids are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case CHANGETPL:
                // Only a Yes result opens the template picker; any other answer leaves the bill
                // unchanged.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.changeTpl();
                }
                break;
            case DELETE_DATA_CALLBACK:
                // On the deleted-data box a Cancel result closes this bill view.
                if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the template picker's return: applies the chosen template and version, resets the
     * entry and deletion caches, reloads overview and detail, then rebuilds rows for pay details.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actId = e.getActionId();
        switch (actId) {
            case "changeTplClose":
                // 回调获取选择模板信息,获取后重新加载单据
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                // A closed picker without data, or data without approveBillTplHisId, leaves the
                // bill as it was.
                if (MapUtils.isEmpty(returnData)) {
                    return;
                }
                Long approveBillTplHisId = (Long) returnData.get("approveBillTplHisId");
                if (null == approveBillTplHisId) {
                    return;
                }
                // The version field goes into approvebilltplv and the template id into
                // approvebilltpl; loadOverView reads the version field outside preview mode.
                getModel().setValue("approvebilltplv", approveBillTplHisId);
                getModel().setValue("approvebilltpl", returnData.get("approveBillTplId"));
                getView().updateView("approvebilltplv");
                // With entryCalTableIds and deleteCalTableIds removed, getCalPersonIds falls back
                // to the calpersonid values of the current entry rows.
                getView().getPageCache().remove("entryCalTableIds");
                getView().getPageCache().remove("deleteCalTableIds");
                getView().getPageCache().remove("entryPayDetailIds");
                // The changeTpl marker stays in the page cache until removePageCache runs after a
                // successful save or submit.
                getView().getPageCache().put("changeTpl", "changeTpl");
                getView().getPageCache().remove("currentIndex");
                IAppCache appCache = AppCache.get(getView().getPageId());
                // Drops the deletion list that a previous save attempt left in AppCache for this
                // page.
                appCache.remove("deleteCalTableIds");
                // If the overview cannot be built, no detail is loaded, no success tip is shown
                // and the pay-detail rows are not rebuilt.
                if (!this.loadOverView()) {
                    return;
                }
                this.loadSummary();
                getView().showSuccessNotification(
                        ResManager.loadKDString("模板切换成功", "CalApproveBillEdit_14", "swc-hsas-formplugin",
                                new Object[0]));
                // Runs after the detail form has been loaded again, since it replaces or edits the
                // calentryentity rows.
                this.dealPayDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Adjusts calentryentity to the new template: with pay details it queries them per person and
     * writes one row per pay detail, otherwise it keeps the rows and sets each paydetailid to 0.
     */
    private void dealPayDetail() {
        Boolean isPayDetail = ApproveBillService.isPayDetail(getModel().getDataEntity().getDynamicObject("approvebilltplv"));

        // 按新模板是否包含付款明细重建核算分录
        DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
        SWCPageCache pageCache = new SWCPageCache(getView());
        if (isPayDetail) {
            // Several rows of one person (one per pay detail) collapse to a single key, and the
            // last row read sets the caltableid kept for it.
            Map<Long, Long> calTableCalPersonMap = new HashMap<>(calEntryEntity.size());
            for (DynamicObject calDy : calEntryEntity) {
                long calPersonId = calDy.getLong("calpersonid");
                calTableCalPersonMap.put(calPersonId, calDy.getLong("caltableid"));
            }
            // These person ids are later picked up by updateDeleteCalTableCache and passed on as
            // updatePayDetailCalPersons.
            pageCache.put("changeTplCalPersons", calTableCalPersonMap.keySet());
            Map<Long, Set<Long>> payDetails =  HSASCalApproveBillHelper.queryPayDetails(calTableCalPersonMap.keySet());

            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // 删除原有分录
            model.deleteEntryData("calentryentity");

            // Rows are added in bulk through TableValueSetter between beginInit and endInit; the
            // field order set below must match the order of values in each addRow array.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("seq");
            vs.addField("caltableid");
            vs.addField("calpersonid");
            vs.addField("paydetailid");
            // seq runs from 1 over all rows; for example person 11 with pay details {a, b} and
            // person 12 with none give rows (1, t11, 11, a), (2, t11, 11, b), (3, t12, 12, 0).
            int entryRowCount = 0;
            for (Map.Entry<Long, Long> calTableCalPersonEntry : calTableCalPersonMap.entrySet()) {
                Long idLong = calTableCalPersonEntry.getKey();
                if (!CollectionUtils.isEmpty(payDetails)) {
                    Set<Long> payDetailIdSet =  payDetails.get(idLong);
                    if (!CollectionUtils.isEmpty(payDetailIdSet)) {
                        for (Long payDetailId : payDetailIdSet) {
                            entryRowCount++;
                            vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong, payDetailId});
                        }
                    } else {
                        entryRowCount++;
                        vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong, 0L});
                    }
                } else {
                    entryRowCount++;
                    vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong, 0L});
                }
            }
            model.batchCreateNewEntryRow("calentryentity", vs);
            model.endInit();
            getView().updateView("calentryentity");
        } else {
            // Without pay details the template-change persons are not marked for update, and every
            // row has its pay detail link reset to 0.
            pageCache.remove("changeTplCalPersons");
            for (DynamicObject dynamicObject : calEntryEntity) {
                dynamicObject.set("paydetailid", 0L);
            }
            getView().updateView("calentryentity");
        }
        // Marks the model clean so the rebuild is not seen as an unsaved user change.
        getModel().setDataChanged(false);
    }

    /**
     * Fires the real save with options: the page id under which this plugin stores its AppCache
     * entries, confirm "true" so beforeDoOperation skips the rebuild, a fixed source value and the
     * original operation key as operatype.
     */
    protected void invokeSaveOperation(String opKey){
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageId", getView().getPageId());
        option.setVariableValue("confirm", "true");
        option.setVariableValue("source", "FormBill");
        option.setVariableValue("operatype", opKey);
        getView().invokeOperation("save", option);
    }

    /**
     * 缓存需要更新付款明细的核算人员及待删除的核算记录
     */
    protected void updateDeleteCalTableCache(SWCPageCache pageCache, List<Long> successList) {
        // The AppCache is keyed by this page's id, so entries put here are separate from those of
        // other open bills.
        IAppCache appCache = AppCache.get(getView().getPageId());
        Set<Long> updatePayDetailCalPersonIds = new HashSet<>(successList.size());
        // Ids of persons added in this session are kept as strings; the ones not accepted by
        // getMatchCalTableInfo are dropped, e.g. added {"5","6"} with successList [5, 7] keeps
        // only 5.
        Set<String> allAddCalPersonIds = (Set<String>) pageCache.get("allAddCalPersons", Set.class);
        if (!CollectionUtils.isEmpty(allAddCalPersonIds)) {
            allAddCalPersonIds.removeIf(calPersonIdStr -> !successList.contains(Long.valueOf(calPersonIdStr)));
            allAddCalPersonIds.forEach(calPersonId -> {
                updatePayDetailCalPersonIds.add(Long.valueOf(calPersonId));
            });
        }

        // The persons recorded by dealPayDetail get the same filter, here compared as Long values.
        Set<Long> changeTplCalPersons = (Set<Long>) pageCache.get("changeTplCalPersons", Set.class);
        if (!CollectionUtils.isEmpty(changeTplCalPersons)) {
            changeTplCalPersons.removeIf(calPersonId -> !successList.contains(calPersonId));
            changeTplCalPersons.forEach(calPersonId -> {
                updatePayDetailCalPersonIds.add(calPersonId);
            });
        }
        // Always written, as an empty set when neither cache set contributes.
        appCache.put("updatePayDetailCalPersons", updatePayDetailCalPersonIds);

        Map<String, Integer> deleteCalTableIdMap = (Map<String, Integer>) pageCache.get("deleteCalTableIds", Map.class);
        // A null deletion map leaves any earlier AppCache value in place; an empty map stores an
        // empty list; otherwise the string ids that are its keys are stored.
        if (deleteCalTableIdMap == null) {
            return;
        }
        if (deleteCalTableIdMap.isEmpty()) {
            appCache.put("deleteCalTableIds", new ArrayList<>());
        } else {
            appCache.put("deleteCalTableIds", deleteCalTableIdMap.keySet());
        }
    }

    /**
     * Returns an empty list for a null or empty map without touching the database; otherwise
     * filters the ids and rebuilds the entry rows from the accepted ones.
     */
    protected List<Long> initEntryEntity( Map<String, Integer> map) {

        if (CollectionUtils.isEmpty(map)) {
            return new ArrayList<>();
        }
        List<Long> successList = this.getMatchCalTableInfo(map);
        this.initApproveBillEntryInfo(successList);

        return successList;
    }

    /**
     * 筛选可加入审批单的核算记录，其余记录剔除并记录原因
     */
    protected List<Long> getMatchCalTableInfo(Map<String, Integer> map) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectCalFields = "id,calresultid,calstatus,empnumber,name,onholdstatus";
        Set<String> keySetStr = map.keySet();

        // Keys are parsed with Long.parseLong, so a non-numeric key throws NumberFormatException.
        List<Long> keySet = keySetStr.stream().map(Long::parseLong).collect(Collectors.toList());

        // Only rows found in the database are looped over below; ids with no row are neither
        // accepted nor listed as failures, though they still count in the total of the message.
        DynamicObject[] calPersonList = calPersonHelper.query(selectCalFields,
                new QFilter[]{new QFilter("id", "in", keySet)});
        List<Long> successList = new ArrayList<>(10);
        List<String> failMessage = new ArrayList<>(10);
        List<String> saveFailList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        List<CalPersonDTO> calPersonDTOList = ApproveBillService.queryApproveBillByCalPersonId(keySet);
        // 按 calpersonid-id 去掉重复数据
        calPersonDTOList = calPersonDTOList.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(
                        () -> new TreeSet<>(Comparator.comparing(dto -> (dto.getCalPersonId() + "-" + dto.getId()))))
                , ArrayList::new));
        // 按 calPersonId分组，相同 calPersonId相应的审批单数量会有多个
        Map<Long, List<CalPersonDTO>> calPersonMap =
                calPersonDTOList.stream().collect(Collectors.groupingBy(CalPersonDTO::getCalPersonId));
        SWCPageCache pageCache = new SWCPageCache(getView());
        // The deletion map may be null at this point; it is created only when a stopped or on-hold
        // person is found.
        Map<String, Integer> deleteCalTableIdMap =
                (Map<String, Integer>) pageCache.get("deleteCalTableIds", Map.class);
        // The id of the bill being edited, used below so the bill's own link does not count as a
        // conflict.
        Long approveBillId = this.getModel().getDataEntity().getLong("id");

        for (DynamicObject calPerson : calPersonList) {
            String calstate = calPerson.getString("calstatus");
            Long id = calPerson.getLong("id");
            // 只有已审核、审批不通过或待审批的才继续往下走
            if (!(CalStateEnum.AUDIT.getCode().equals(calstate) ||
                    CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstate) ||
                    CalStateEnum.WAIT_APPROVALED.getCode().equals(calstate))) {
                this.buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
                continue;
            } else if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                    calPerson.getString("onholdstatus"))
                    || SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
                            calPerson.getString("onholdstatus"))) {
                // 停发或缓发的记录需要从单据中删除
                if (CollectionUtils.isEmpty(deleteCalTableIdMap)) {
                    // The value 1 carries no meaning beyond presence; only the keys of this map
                    // are used in updateDeleteCalTableCache.
                    deleteCalTableIdMap = new HashMap<>(16);
                }
                deleteCalTableIdMap.put(String.valueOf(id), 1);
                this.buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
                continue;
            }
            // 该人员已关联的审批单
            List<CalPersonDTO> calPersonDTOS = calPersonMap.get(id);
            boolean isExist = false;
            // isExist becomes true on the first linked bill whose id differs from the current one;
            // a person linked only to this bill is accepted.
            if(null != calPersonDTOS){
                for(CalPersonDTO calPersonDTO : calPersonDTOS){
                    // 跳过当前编辑的审批单
                    if(calPersonDTO.getId().equals(approveBillId)){
                        continue;
                    }
                    isExist = true;
                    break;
                }
            }
            if(isExist){
                // 已存在于其他审批单的记录剔除
                this.buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
            }else{
                successList.add(id);
            }
        }
        // Written back even if it is still null, so the page cache then holds no deletion map.
        pageCache.put("deleteCalTableIds", deleteCalTableIdMap);

        String message = ResManager.loadKDString("共{0}条核算记录，{1}条保存成功，"
                        + "{2}条核算状态不为审批不通过或已审核或停缓发状态为停或止，无法添加，已为您自动剔除", "CalApproveBillEdit_3",
                "swc-hsas-formplugin", new Object[0]);
        // {0} is the number of ids submitted, {1} the accepted count, {2} the failure count; e.g.
        // 5 ids with 3 accepted, 1 rejected and 1 not found gives 5, 3, 1.
        String title =
                MessageFormat.format(message, map.size(), successList.size(), failMessage.size());

        // checkIsNeedShowConfirm reads failMessage and saveFailTitle from here; all five entries
        // are removed again in pageRelease.
        IAppCache appCache = AppCache.get(getView().getPageId());
        appCache.put("entryCalTableIds", successList);
        appCache.put("failMessage", failMessage);
        appCache.put("saveFailTitle", title);
        appCache.put("saveFailList", saveFailList);
        return successList;
    }

    /**
     * Removes the id from the cached entryCalTableIds and writes the map back on each call, then
     * adds a "name(number)" line with the localized suffix and the id as a string to the two
     * failure lists. The entryCalTableIds map must be in the page cache; on the beforeDoOperation
     * path it is, since the ids came from it.
     */
    private void buildErrorMsg(List<String> failMessage, List<String> saveFailList, StringBuilder sb, DynamicObject calPerson, Long id) {
        SWCPageCache pageCache = new SWCPageCache(getView());
        Map<String, Integer> entryCalTableIds = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
        entryCalTableIds.remove(String.valueOf(id));
        pageCache.put("entryCalTableIds", entryCalTableIds);
        String personNumber = calPerson.getString("empnumber");
        String personName = calPerson.getString("name");
        // The shared builder is reset first, so each message holds only one person.
        sb.setLength(0);
        sb.append(personName).append('(').append(personNumber).append(')').append(ResManager.loadKDString("的核算记录已被剔除。", "CalApproveBillEdit_2",
                "swc-hsas-formplugin", new Object[0]));
        failMessage.add(sb.toString());
        saveFailList.add(String.valueOf(id));
    }

    /**
     * Replaces calentryentity with rows for the accepted ids in successList order and sets the
     * bill's distinct person and salary file counts; an empty list leaves the rows unchanged.
     */
    protected void initApproveBillEntryInfo(List<Long> successList) {

        if (CollectionUtils.isEmpty(successList)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", successList);
        DynamicObject[] queryResults =
                helper.query("id,calresultid,personhrv.id,salaryfile.id", new QFilter[]{filter});
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        // Maps calculation person id to its calresultid, which is written into each row as
        // caltableid.
        Map<Long, Long> calTableCalPersonMap = new HashMap<>(queryResults.length);
        DynamicObject calPersonDy;
        for (DynamicObject dynamicObject : queryResults) {
            calPersonDy = dynamicObject;
            long personId = calPersonDy.getLong("personhrv.id");
            long salaryFileId = calPersonDy.getLong("salaryfile.id");
            // The sets count distinct ids, so two records of one person add 1 to totalpersonnum.
            personIdSet.add(personId);
            salaryFileIdSet.add(salaryFileId);
            calTableCalPersonMap.put(calPersonDy.getLong("id"), calPersonDy.getLong("calresultid"));
        }

        Boolean isPayDetail = ApproveBillService.isPayDetail(getModel().getDataEntity().getDynamicObject("approvebilltplv"));
        // Must run before the rows are deleted below, because it reads the current paydetailid
        // values from calentryentity.
        Map<Long, Set<Long>> payDetails = this.queryPayDetails(calTableCalPersonMap, isPayDetail);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 删除原有分录
        model.deleteEntryData("calentryentity");

        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("caltableid");
        vs.addField("calpersonid");
        vs.addField("paydetailid");
        int entryRowCount = 0;
        for (Long idLong : successList) {
            // With pay details, a person with n pay detail ids gets n rows, and a person with none
            // gets one row with paydetailid 0.
            if (!CollectionUtils.isEmpty(payDetails) && isPayDetail) {
                Set<Long> payDetailIdSet = payDetails.get(idLong);
                if (!CollectionUtils.isEmpty(payDetailIdSet)) {
                    for (Long payDetailId : payDetailIdSet) {
                        entryRowCount++;
                        vs.addRow(new Object[] {entryRowCount, calTableCalPersonMap.get(idLong), idLong, payDetailId});
                    }
                } else {
                    entryRowCount++;
                    vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong, 0L});
                }
            } else {
                entryRowCount++;
                vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong, 0L});
            }
        }

        // totalpersonnum and totalsalaryfilenum are set on the data entity directly rather than
        // through setValue.
        DynamicObject calApproveBillDy = this.getModel().getDataEntity();
        calApproveBillDy.set("totalpersonnum", personIdSet.size());
        calApproveBillDy.set("totalsalaryfilenum", salaryFileIdSet.size());
        model.batchCreateNewEntryRow("calentryentity", vs);
        model.endInit();
    }

    /**
     * Returns an empty map unless the template uses pay details. Persons added this session get
     * their pay details from HSASCalApproveBillHelper; every other person keeps the paydetailid
     * values found in the current rows, e.g. rows (8, p1) and (8, p2) give 8 -> {p1, p2}.
     */
    private  Map<Long, Set<Long>> queryPayDetails(Map<Long, Long> calTableCalPersonMap, Boolean isPayDetail) {
        SWCPageCache pageCache = new SWCPageCache(getView());
        Set<String> allAddCalPersonIds = (Set<String>) pageCache.get("allAddCalPersons", Set.class);
        Map<Long, Set<Long>> payDetails = new HashMap<>(calTableCalPersonMap.size());
        if (isPayDetail) {
            if (!CollectionUtils.isEmpty(allAddCalPersonIds)) {
                Set<Long> unPayDetailCalPersonIds = new HashSet<>(allAddCalPersonIds.size());
                allAddCalPersonIds.forEach(calPersonIdStr -> unPayDetailCalPersonIds.add(Long.valueOf(calPersonIdStr)));
                // 新增人员查询其付款明细
                payDetails =  HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
            }
            DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
            for (DynamicObject calDy : calEntryEntity) {
                long calPersonId = calDy.getLong("calpersonid");
                long payDetailId = calDy.getLong("paydetailid");
                // 不处理新增的人员
                if (CollectionUtils.isEmpty(allAddCalPersonIds) || !allAddCalPersonIds.contains(String.valueOf(calPersonId))) {
                    Set<Long> idSet = payDetails.get(calPersonId);
                    if (!CollectionUtils.isEmpty(idSet)) {
                        // A set returned by the helper for this person is extended in place with
                        // the row's paydetailid.
                        idSet.add(payDetailId);
                        payDetails.put(calPersonId, idSet);
                    } else {
                        Set<Long> payDetailSet = new HashSet<>(16);
                        payDetailSet.add(payDetailId);
                        payDetails.put(calPersonId, payDetailSet);
                    }
                }
            }
        }
        return payDetails;
    }

    /**
     * Refreshes the summary fields and QR code every time data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.updateSummary();
    }

    /**
     * 在容器中加载审批单明细页面
     */
    protected void loadSummary() {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        formShowParameter.setFormId("hsas_calapprovebilldetail");
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (StringUtils.isNotEmpty(ispreview)) {
            formShowParameter.setCustomParam("ispreview", ispreview);
        }
        // The page id is cached as approveDetailPageId so checkIsNeedHideInfo and
        // showSubmitBillResult can find the embedded view and toggle its add and delete buttons.
        String pageId = formShowParameter.getPageId();
        this.getView().getPageCache().put("approveDetailPageId", pageId);
        this.getView().showForm(formShowParameter);
        // Embedding the form does not leave the bill flagged as changed.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 操作成功后清除模板切换及新增人员相关缓存
     *
     * @param operationResult
     */
    private void removePageCache(OperationResult operationResult) {
        if(operationResult.isSuccess()){
            this.getPageCache().remove("changeTpl");
            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.remove("allAddCalPersons");
            pageCache.remove("changeTplCalPersons");
            IAppCache appCache = AppCache.get(getView().getPageId());
            appCache.remove("updatePayDetailCalPersons");
        }
    }

    /**
     * 更新引用的核算任务状态
     * @param operateKey
     */
    private void updateCalPayRollTaskStatus(String operateKey){
        switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "save":
                List<Long> calTaskIds = this.getCalTaskId();
                for (Long calTaskId : calTaskIds) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 加载数据总览
     * @return
     */
    protected boolean loadOverView() {
        DynamicObjectCollection overViewDyCollection = null;
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        DynamicObject apvSchemeDy;
        // In preview mode the bill is read by its pkId and the template itself is loaded through
        // approvebilltpl, not the template version on the model.
        if (StringUtils.isNotEmpty(ispreview)) {
            // 预览时通过审批单获取审批单模板
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Long pkId = (Long) billShowParameter.getPkId();
            SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");

            QFilter filter = new QFilter("id", "=", pkId);
            DynamicObject approveBill = approveBillHelper.queryOne("id, approvebilltpl", new QFilter[]{filter});
            Long approveBillTplId = approveBill.getLong("approvebilltpl.id");

            SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            apvSchemeDy = apvSchemeHelper.loadSingle(approveBillTplId);
            overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        } else {
            apvSchemeDy = this.getModel().getDataEntity().getDynamicObject("approvebilltplv");
            // A bill without a template version gets an error, loses the modify and submit buttons
            // and gets no overview.
            if(null == apvSchemeDy){
                this.getView().showErrorNotification(ResManager.loadKDString("审批单模板功能上线，导致历史数据不可用，请选择审批单模板生成新的审批单。", "CalApproveBillEdit_5", "swc-hsas-formplugin", new Object[0]));
                this.getView().setVisible(Boolean.FALSE, "bar_modify");
                this.getView().setVisible(Boolean.FALSE, "bar_submit");
                return false;
            }
            overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        }

        // The overallview panel is shown only if at least one overview entry has isenable set.
        boolean haveEnable = false;
        for (DynamicObject overViewDy : overViewDyCollection) {
            if (overViewDy.getBoolean("isenable")) {
                haveEnable = true;
                break;
            }
        }
        if (!haveEnable) {
            this.getView().setVisible(Boolean.FALSE, "overallview");
        } else {
            this.getView().setVisible(Boolean.TRUE, "overallview");
            List<Long> calTaskIds = this.getCalTaskId();
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id,calrulev.totalsalary.id,calrulev.netsalary.id",
                new QFilter("id", "in", calTaskIds).toArray());
            // Compares counts only, e.g. 3 referenced task ids with 2 found hides the panel and
            // shows the deleted-data confirm.
            if (calTaskIds.size() > tasks.size()) {
                this.getView().setVisible(Boolean.FALSE, "overallview");
                String message = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "PaySalaryAccountConfigList_3",
                    "swc-hsas-formplugin", new Object[0]);
                this.getView().showConfirm(message, MessageBoxOptions.OK,
                    new ConfirmCallBackListener(DELETE_DATA_CALLBACK, this));
                return false;
            }
            // Must run before the loop below, which reads taskOverViewTypeMap and the item sets
            // that it fills.
            this.setOverViewType(overViewDyCollection, tasks);

            // 获取组装id-dataset的map
            Map<Long, DataSet> taskDataMap = new HashMap<>(tasks.size());

            Map<Long, DynamicObject[]> taskPersonMap = new HashMap<>(tasks.size());

            // The person id list is computed once and filtered per task in queryCalpersonData.
            List<Long> calPersonIds = getCalPersonIds();
            DynamicObject[] calPersonData;
            for (DynamicObject task : tasks) {
                calPersonData = queryCalpersonData(calPersonIds, task);
                DataSet rawDataSet = queryRawTableSet(calPersonData);
                Map<String, String> overViewTypeMap = taskOverViewTypeMap.get(task.getLong("id"));

                // 分组汇总导入数据
                DataSet dataSet = groupDataSet(rawDataSet.copy(), overViewTypeMap);
                taskDataMap.put(task.getLong("id"), dataSet);
                taskPersonMap.put(task.getLong("id"), calPersonData);

            }
            // 设置总览数值
            ApproveSettingHelper.setOverViewText(this.getView(), overViewDyCollection, taskDataMap, taskSelectFieldMap, taskPersonMap, calPersonColList, calPersonIds);
            this.getView().updateView("flexpanelap_text");
        }
        return true;
    }

    /**
     * Three cases: if both cached maps are null or empty the ids come from the entry rows,
     * skipping 0; if entryCalTableIds has entries its keys are used, skipping blank and "0"; if
     * only the deletion map has entries the list is empty. Row ids are not de-duplicated, so a
     * person with two pay-detail rows appears twice.
     */
    private List<Long> getCalPersonIds() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        List<Long> calPersonIds = new ArrayList<>(10);
        Map<String, Integer> map = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> deleteMap = (Map<String, Integer>) pageCache.get("deleteCalTableIds", Map.class);
        if (!MapUtils.isNotEmpty(map) && !MapUtils.isNotEmpty(deleteMap)) {
            DynamicObjectCollection calEntryEntity = this.getModel().getEntryEntity("calentryentity");
            for (DynamicObject calDy : calEntryEntity) {
                long calPersonId = calDy.getLong("calpersonid");
                if (0L == calPersonId) {
                    continue;
                }
                calPersonIds.add(calPersonId);
            }
        } else if (MapUtils.isNotEmpty(map)) {
            Set<String> ids = map.keySet();
            for (String calPersonIdStr : ids) {
                if (!StringUtils.isNotBlank(calPersonIdStr) || "0".equals(calPersonIdStr)) {
                    continue;
                }
                calPersonIds.add(Long.valueOf(calPersonIdStr));
            }
        }
        return calPersonIds;
    }

    /**
     * Shows the showdown control, hides showup and records showOneLine as "true" in the page
     * cache.
     */
    public void showUnfoldFlex() {
        this.getView().setVisible(Boolean.FALSE, "showup");
        this.getView().setVisible(Boolean.TRUE, "showdown");
        this.getView().getPageCache().put("showOneLine", "true");
    }

    /**
     * Translates the enabled overview entries into, for each task, display-name-to-column mappings
     * and aggregate types, and registers salary items in the typed item sets used to pivot the
     * result table.
     */
    private void setOverViewType(DynamicObjectCollection overViewDyCollection, DynamicObjectCollection tasks) {
        String fieldValue1 = ResManager.loadKDString("工号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin",
            new Object[0]);
        String fieldValue3 = ResManager.loadKDString("总薪资", "CalApproveBillTplEdit_26", "swc-hsas-formplugin", new Object[0]);
        String fieldValue4 = ResManager.loadKDString("净薪资", "CalApproveBillTplEdit_27", "swc-hsas-formplugin", new Object[0]);
        for (DynamicObject task : tasks) {
            // computeIfAbsent reuses a task's maps, so repeated calls add to the entries already
            // present.
            Map<String, String> selectFieldMap = taskSelectFieldMap.computeIfAbsent(task.getLong("id"), taskId -> new HashMap<>());
            Map<String, String> overViewTypeMap = taskOverViewTypeMap.computeIfAbsent(task.getLong("id"), taskId -> new HashMap<>());
            for (DynamicObject overViewDy : overViewDyCollection) {
                if (!overViewDy.getBoolean("isenable")) {
                    continue;
                }
                String fieldType = overViewDy.getString("fieldtype");
                String valueType = overViewDy.getString("valuetype");
                // 显示标题
                String displayName = overViewDy.getString("displayname");
                // 数据来源为核算结果
                if (StringUtils.equals("2", overViewDy.getString("datasource"))) {
                    // 计算结果核算表的字段
                    String selectField = overViewDy.getString("selectfield");
                    if (StringUtils.isBlank(selectField)) {
                        continue;
                    }
                    // 不是薪资项目，放入到临时字段
                    if (selectField.contains("other_")) {
                        String otherSelectField = selectField.replace("other_", "");
                        selectCols.add(otherSelectField);
                        selectFieldMap.put(displayName, otherSelectField);
                        continue;
                    }
                    this.setItems(selectField, fieldType, valueType);
                    // For example selectField "item_100" with valueType "3" registers alias
                    // "item_100_3" both for aggregation and for display.
                    overViewTypeMap.put(selectField + "_" + valueType, valueType);
                    selectFieldMap.put(displayName, selectField + "_" + valueType);
                } else {
                    String fieldValue = overViewDy.getString("fieldvalue");
                    if (fieldValue1.equals(fieldValue)) {
                        selectFieldMap.put(displayName, "empnumber");
                    } else if (fieldValue3.equals(fieldValue)) {
                        // 总薪资项目
                        String totalSalarySelectField = "item_" + task.getString("calrulev.totalsalary.id");
                        if (null != task.getString("calrulev.totalsalary.id")) {
                            this.setItems(totalSalarySelectField, fieldType, valueType);
                            // The aggregate key carries a "sys_" prefix; groupDataSet strips it to
                            // find the column and, for valueType "2", writes the sum back under
                            // the prefixed alias.
                            overViewTypeMap.put("sys_" + totalSalarySelectField + "_" + valueType, valueType);
                        }
                        selectFieldMap.put(displayName, totalSalarySelectField + "_" + valueType);
                    } else if (fieldValue4.equals(fieldValue)) {
                        String netSalarySelectField = "item_" + task.getString("calrulev.netsalary.id");
                        if (null != task.getString("calrulev.netsalary.id")) {
                            this.setItems(netSalarySelectField, fieldType, valueType);
                            overViewTypeMap.put("sys_" + netSalarySelectField + "_" + valueType, valueType);
                        }
                        selectFieldMap.put(displayName, netSalarySelectField + "_" + valueType);
                    }
                }
            }
        }
    }

    /**
     * Files the item by field type; a boolean item is pivoted like text and also recorded by alias
     * so formatDataSet can map its value to yes or no. Other types are ignored.
     */
    private void setItems(String selectField, String type, String valueType) {
        NumItemsDTO numItemsDTO = new NumItemsDTO(selectField, valueType);
        switch (type) {
            case "text":
                textItems.add(numItemsDTO);
                break;
            case "boolean":
                booleanItems.add(selectField + "_" + valueType);
                textItems.add(numItemsDTO);
                break;
            case "date":
                dateItems.add(numItemsDTO);
                break;
            case "num":
                numItems.add(numItemsDTO);
                break;
            case "amount":
                calamountItems.add(numItemsDTO);
                break;
            default:
                break;
        }
    }

    /**
     * Queries the result tables of the given person rows with the non-person columns from
     * selectCols plus MUST_COLUMNS, then pivots it with formatDataSet; one raw row per table entry
     * becomes one row per result table.
     */
    private DataSet queryRawTableSet(DynamicObject[] calPersonData) {
        List<QFilter> qFilters = this.buildQueryFilter(calPersonData);
        QFilter[] newFilters = new QFilter[qFilters.size()];
        Set<String> selectColumns = new HashSet<>(16);
        // 数据集中排除人员相关的字段，缩小查询列
        Set<String> collect = selectCols.stream().filter(c -> !calPersonColList.contains(c)).collect(Collectors.toSet());
        // 添加数据集中查询列
        selectColumns.addAll(collect);
        // addMustColumns adds to selectColumns in place, and formatDataSet then groups by the
        // non-entry columns of this enlarged set.
        String select = this.addMustColumns(selectColumns);
        logger.info("loadOverView select : " + select);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "hsas_caltable", select, qFilters.toArray(newFilters),
            "");
        Set<String> fieldSetBefore = getFieldSet(dataSet);
        logger.info("loadOverView fieldSet before: " + JSON.toJSONString(fieldSetBefore));

        // 格式化数据集，每个薪资项目一列
        dataSet = this.formatDataSet(dataSet, selectColumns);
        Set<String> fieldSetAfter = getFieldSet(dataSet);
        logger.info("loadOverView fieldSet after: " + JSON.toJSONString(fieldSetAfter));
        return dataSet;
    }

    /**
     * Builds alias-name strings for the log lines only; a dataset with no fields gives an empty
     * set.
     */
    private Set<String> getFieldSet(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        Set<String> fieldSet = new HashSet<>(16);
        if (fields.length > 0) {
            fieldSet = Arrays.asList(fields).stream().map(item -> item.getAlias() + "-" + item.getName()).collect(Collectors.toSet());
        }
        return fieldSet;
    }

    /**
     * Adds the MUST_COLUMNS missing from the set and turns it into a comma-separated select, e.g.
     * [id, x] becomes "id, x"; the order follows the HashSet.
     */
    private String addMustColumns(Set<String> selectColumns) {
        // 查询group by 所需列
        MUST_COLUMNS.stream().filter(field -> !selectColumns.contains(field)).forEach(field -> {
            selectColumns.add(field);
        });
        return selectColumns.toString().replace("[", "").replace("]", "");
    }

    /**
     * Aggregates the pivoted rows of one task: a count for each non-person column in selectCols,
     * then per type map entry a sum for valueType "3" or "2" and a count for "1".
     */
    private DataSet groupDataSet(final DataSet rawDataSet, final Map<String, String> overViewTypeMap) {
        GroupbyDataSet groupData = rawDataSet.groupBy();
        List<Field> fieldList = Arrays.asList(rawDataSet.getRowMeta().getFields());

        // Keyed by alias; an entry is aggregated only when its alias, or the alias without "sys_",
        // is a field of the raw set.
        Map<String, String> fieldMap = fieldList.stream().collect(Collectors.toMap(Field::getAlias, Field::getName));
        logger.info("loadOverView groupDataSet fieldMap: " + JSON.toJSONString(fieldMap));

        for (String col : selectCols) {
            if (calPersonColList.contains(col)) {
                continue;
            }
            groupData.count(col);
        }
        for (Map.Entry<String, String> entry : overViewTypeMap.entrySet()) {
            logger.info("loadOverView groupDataSet entryKey: " + entry.getKey() + ", entryValue: " + entry.getValue());
            // 字段存在于数据集中才汇总
            if (fieldMap.containsKey(entry.getKey()) || fieldMap.containsKey(entry.getKey().replace("sys_", ""))) {
                if (StringUtils.equals("3", entry.getValue())) {
                    groupData.sum(entry.getKey());
                } else if (StringUtils.equals("2", entry.getValue())) {
                    if (entry.getKey().contains("sys_")) {
                        // e.g. key "sys_item_7_2" sums column "item_7_2" and names the result
                        // "sys_item_7_2".
                        groupData.sum(entry.getKey().replace("sys_", ""), entry.getKey());
                    } else {
                        groupData.sum(entry.getKey());
                    }
                } else if (StringUtils.equals("1", entry.getValue())) {
                    groupData.count(entry.getKey());
                }
            }
        }
        return groupData.finish();
    }

    /**
     * Limits the given persons to those of one task; the ids and calresultid values feed
     * buildQueryFilter and the row array goes to the renderer.
     */
    private DynamicObject[] queryCalpersonData(List<Long> calPersonIds, DynamicObject task) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and("caltask", "=", task.getLong("id"));

        logger.info("loadOverView queryCalpersonData calPersonIds is: " + JSON.toJSONString(calPersonIds));
        return helper.queryOriginalArray("id, calmainid, caltask.id,calresultid, salaryfilev.number,empnumber,personhrv.name,salaryfile.employee.empnumber,salaryfile.number", new QFilter[]{filter});
    }

    /**
     * A single filter on the result table id over every calresultid of the rows; no rows gives an
     * empty in-list.
     */
    private List<QFilter> buildQueryFilter(final DynamicObject[] calPersonArr) {
        List<QFilter> filters = new ArrayList<>(10);
        List<Long> calTableList = new ArrayList<>(10);
        for (DynamicObject calPersonDy : calPersonArr) {
            // 所有人员的核算结果表id
            calTableList.add(calPersonDy.getLong("calresultid"));
        }
        QFilter calFilter = new QFilter("id", "in", calTableList);
        logger.info("loadOverView buildQueryFilter calTableList is: " + JSON.toJSONString(calTableList));
        filters.add(calFilter);
        return filters;
    }

    /**
     * Pivots entry rows into columns: first adds a 0/1 flag per text item, then groups by the
     * non-entry columns and takes, per item, the value of the matching entry, and finally rewrites
     * boolean columns to localized yes and no.
     */
    private DataSet formatDataSet(DataSet dataSet, Set<String> selectColumns) {
        StringBuilder addItemColumns = new StringBuilder();
        addItemColumns.append(dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", ""));
        logger.info("loadOverView formatDataSet addItemColumns is: " + JSON.toJSONString(addItemColumns));
        // For selectField "item_123" the flag column is 1 on entries whose salaryitem is 123; the
        // "item_" prefix is stripped to get the item id.
        textItems.forEach(item -> addItemColumns.append(", case when hsas_caltableentry.salaryitem = ")
                .append(item.getSelectField().replace("item_", "")).append(" then 1 else 0 end ").append(item.getSelectField()).append('_').append(item.getValueType()));
        logger.info("loadOverView formatDataSet textItems is: " + JSON.toJSONString(textItems));
        dataSet = dataSet.select(addItemColumns.toString());

        // The group keys are every selected column except the five entry columns, at least "id",
        // so each result table collapses to one row.
        List<String> notSalaryColumns = selectColumns.stream().filter(column -> !column.equals("hsas_caltableentry.salaryitem") &&
                !column.equals("hsas_caltableentry.calamountvalue") && !column.equals("hsas_caltableentry.datevalue") &&
                !column.equals("hsas_caltableentry.textvalue") && !column.equals("hsas_caltableentry.numvalue")).collect(Collectors.toList());
        GroupbyDataSet groupSet = dataSet.groupBy(notSalaryColumns.toArray(new String[notSalaryColumns.size()]));
        // 分组后按薪资项目取出各类型的值
        numItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = " + item.getSelectField().replace("item_", "")
                + " then " + "hsas_caltableentry.numvalue" + " end ", item.getSelectField() + "_" + item.getValueType()));
        logger.info("loadOverView formatDataSet numItems is: " + JSON.toJSONString(numItems));
        calamountItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = " + item.getSelectField().replace("item_", "")
                + " then " + "hsas_caltableentry.calamountvalue" + " end ", item.getSelectField() + "_" + item.getValueType()));
        logger.info("loadOverView formatDataSet calamountItems is: " + JSON.toJSONString(calamountItems));
        dateItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = " + item.getSelectField().replace("item_", "")
                + " then " + "hsas_caltableentry.datevalue" + " end ", item.getSelectField() + "_" + item.getValueType()));
        logger.info("loadOverView formatDataSet dateItems is: " + JSON.toJSONString(dateItems));
        // maxP receives the flag column created above as its first argument and textvalue as its
        // second, under the same alias.
        textItems.forEach(item -> groupSet.maxP(item.getSelectField() + "_" + item.getValueType(),
                "hsas_caltableentry.textvalue", item.getSelectField() + "_" + item.getValueType()));
        logger.info("loadOverView formatDataSet textItems is: " + JSON.toJSONString(textItems));
        dataSet = groupSet.finish();
        Set<String> fieldSetFinish = getFieldSet(dataSet);
        logger.info("loadOverView fieldSet finish: " + JSON.toJSONString(fieldSetFinish));

        String colums = dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", "");

        String yesStr = ResManager.loadKDString("是", "CalApproveBillEdit_6", "swc-hsas-formplugin", new Object[0]);
        String noStr = ResManager.loadKDString("否", "CalApproveBillEdit_7", "swc-hsas-formplugin", new Object[0]);
        // e.g. alias "item_5_1" becomes "case item_5_1 when '1' then <yes> else <no> end
        // item_5_1"; replaceAll changes every occurrence of the alias in the column list.
        for (String item : booleanItems) {
            String newcolums = "case " + item + " when '1' then '" + yesStr + "' else '" + noStr + "' end " + item;
            colums = colums.replaceAll(item, newcolums);
        }

        dataSet = dataSet.select(colums);

        return dataSet;
    }

    /**
     * 当存在被剔除的核算记录时，展示剔除原因
     */
    protected void checkIsNeedShowConfirm() {
        IAppCache appCache = AppCache.get(getView().getPageId());
        List<String> failMessage = (List<String>) appCache.get("failMessage", List.class);
        if(failMessage != null && !failMessage.isEmpty()){
            String title = (String) appCache.get("saveFailTitle", String.class);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("操作结果", "CalApproveBillEdit_13", "swc-hsas-formplugin", new Object[0]), title,
                    failMessage);
            getView().showForm(parameters);
        }
    }

    /**
     * 修改成功后放开基本信息编辑并显示明细的增删按钮
     *
     * @param operationResult
     */
    protected void checkIsNeedHideInfo(OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            getView().setEnable(Boolean.TRUE, "billname", "adminorg", "description", "attachmentpanel");
            Container panel = (Container) getView().getControl("flexpanelap71");
            panel.setCollapse(false);
            String approveDetailPageId = this.getView().getPageCache().get("approveDetailPageId");
            if(StringUtils.isNotEmpty(approveDetailPageId)){
                // The detail form is a separate view, so its buttons are changed on that view and
                // pushed to the client with sendFormAction.
                IFormView approveDetailView = getView().getView(approveDetailPageId);
                approveDetailView.setVisible(Boolean.TRUE, "baradd", "bardel");
                this.getView().sendFormAction(approveDetailView);
            }
        }
    }

    /**
     * 展示提交审批单结果
     * @param operationResult
     * @param helper
     */
    protected void showSubmitBillResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
        // The platform message is suppressed; the helper shows the submit result instead.
        operationResult.setShowMessage(false);
        helper.showSubmitBillResult(operationResult, getView());
        if (operationResult.isSuccess()) {
            getView().setStatus(OperationStatus.EDIT);
            this.getView().setEnable(Boolean.TRUE, "unsubmitpay");
            String approveDetailPageId = this.getView().getPageCache().get("approveDetailPageId");
            IFormView approveDetailView = getView().getView(approveDetailPageId);
            approveDetailView.setVisible(Boolean.FALSE,  "baradd", "bardel");
            this.getView().sendFormAction(approveDetailView);
        }
    }

    /**
     * 展示撤销审批单结果
     * @param operationResult
     * @param helper
     */
    protected void showUnsubmitResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
        // As with submit, the platform message is suppressed and the helper shows the result; on
        // success the form returns to view mode with modify visible.
        operationResult.setShowMessage(false);
        helper.showUnsubmitBillResult(operationResult, getView());
        if (operationResult.isSuccess()) {
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.TRUE, "bar_modify");
            getView().updateView("billstatus");
        }
    }

    /**
     * 保存成功后刷新单据汇总信息
     *
     * @param args
     * @param operationResult
     */
    protected void checkIsNeedUpdateSummary(AfterDoOperationEventArgs args, OperationResult operationResult) {

        FormOperate formOperate = (FormOperate) args.getSource();
        // operatype is set only by invokeSaveOperation; a save fired for a submit hides its own
        // message, so the user sees the submit result instead.
        String operatype = formOperate.getOption().getVariableValue("operatype");
        if (!"save".equals(operatype)) {
            operationResult.setShowMessage(false);
        }
        if (args.getOperationResult() != null) {
            // Only a successful save refreshes the summary fields.
            if(args.getOperationResult().isSuccess()){
                this.updateSummary();
            }
        }
    }

    /**
     * Copies bill number, name, org name, creator name and create time into the summary fields and
     * sets the QR code to the bill number; org and creator are copied only when set.
     */
    private void updateSummary() {
        IDataModel model = this.getModel();

        Object summaryName = model.getValue("billname");
        Object summaryBillNo = model.getValue("billno");
        DynamicObject summaryOrg = (DynamicObject) model.getValue("org");
        DynamicObject summaryCreator = (DynamicObject) model.getValue("creator");
        Object summaryCreatetime = model.getValue("createtime");

        // Values are written between beginInit and endInit, and the model is marked clean at the
        // end, so the copy does not count as a user change.
        model.beginInit();

        QRCode qrCode = (QRCode) this.getControl("qrcodeap");
        qrCode.setUrl((String) summaryBillNo);

        model.setValue("summarybillno", summaryBillNo);
        model.setValue("summaryname", summaryName);
        if (summaryOrg != null) {
            model.setValue("summaryorg", summaryOrg.getString("name"));
        }
        if (summaryCreator != null) {
            model.setValue("summarycreator", summaryCreator.getString("name"));
        }
        model.setValue("summarycreatetime", summaryCreatetime);
        model.endInit();
        getView().updateView("headpanelview");
        getView().updateView("overallview");
        model.setDataChanged(false);
    }


    /**
     * Sets the tab title from billno, hides submit for statuses D, E and C, locks and collapses
     * basic info in view mode, and copies openway and isneedcollapse from the parent page cache
     * when openway is not yet cached.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if ("D".equals(billStatus) || "E".equals(billStatus) || "C".equals(billStatus)) {
            getView().setVisible(Boolean.FALSE, "bar_submit");
        }

        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus formStatus = formShowParameter.getBillStatus();
        if (BillOperationStatus.VIEW == formStatus) {
            getView().setEnable(Boolean.FALSE, "billname", "org", "adminorg", "description", "attachmentpanel");
            Container panel = (Container) getView().getControl("flexpanelap71");
            panel.setCollapse(true);
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());

        // 打开方式未缓存时从父页面获取
        String openway = (String) pageCache.get("openway", String.class);
        if (SWCStringUtils.isEmpty(openway)) {
            // The parent page is read without plugins; without it the two values stay unset and
            // the lookup is tried again on the next bind.
            String parentPageId = getView().getFormShowParameter().getParentPageId();
            IFormView grandParentView = this.getView().getViewNoPlugin(parentPageId);
            if (grandParentView != null) {
                SWCPageCache grandPageCache = new SWCPageCache(grandParentView);
                pageCache.put("openway", grandPageCache.get("openway", String.class));
                pageCache.put("isneedcollapse", grandPageCache.get("isneedcollapse", String.class));
            }
        }
    }

    /**
     * 核算记录被删除或在单据修改后被修改时，提示并隐藏数据
     *
     * @param approveStatus
     */
    private void billResultChangeCannotView(final String approveStatus) {
        if ("E".equals(approveStatus) || "F".equals(approveStatus)) {
            DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
            Set<Long> calTableIdSet = calEntryEntity.stream().map(calEntry -> calEntry.getLong("caltableid")).collect(Collectors.toSet());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            QFilter[] filters = new QFilter[] {new QFilter("id", "in", calTableIdSet)};
            Integer calTableCount = helper.count(filters);
            if (calTableCount != calTableIdSet.size()) {
                this.showTipsAndSetVisible();
            } else {
                Date modifyTime = (Date) getModel().getValue("modifytime");
                DynamicObject[] calTableInfos = helper.query("id, modifytime", filters);
                Set<DynamicObject> calTableInfoSet =
                        Arrays.stream(calTableInfos).filter(obj -> obj.getDate("modifytime") != null).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(calTableInfoSet)) {
                    DynamicObject maxDateDy =
                            calTableInfoSet.stream().max(Comparator.comparing(obj -> obj.getDate("modifytime"))).get();

                    if (SWCDateTimeUtils.dayAfter((Date) maxDateDy.get("modifytime"), modifyTime)) {
                        this.showTipsAndSetVisible();
                    }
                }
            }
        }
    }

    /**
     * Hides both the overview panel and flexpanelap7 after the tip.
     */
    private void showTipsAndSetVisible() {
        getView().showTipNotification(ResManager.loadKDString("薪资结果已被修改，无法查看。", "CalApproveBillEdit_10", "swc-hsas-formplugin", new Object[0]));
        getView().setVisible(Boolean.FALSE, "overallview", "flexpanelap7");
    }

    /**
     * Clears this page's page cache keys and its AppCache entries when the page is released, since
     * the AppCache is keyed only by page id.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        SWCPageCache pageCache = new SWCPageCache(getView());
        clearPageCache(pageCache);
        IAppCache appCache = AppCache.get(getView().getPageId());
        appCache.remove("entryCalTableIds");
        appCache.remove("deleteCalTableIds");
        appCache.remove("failMessage");
        appCache.remove("saveFailTitle");
        appCache.remove("saveFailList");
        appCache.remove("allAddCalPersons");
    }

    /**
     * Protected so subclasses can remove further keys when the page is released.
     */
    protected void clearPageCache(SWCPageCache pageCache){
        pageCache.remove("entryCalTableIds");
        pageCache.remove("origCalTableIds");
        pageCache.remove("deleteCalTableIds");
        pageCache.remove("operakey");
    }

    /**
     * Opens hsas_calviewapprovebill as a modal picker in template-change mode, passing a
     * person-to-result-table map, the comma-joined task ids, org and payroll group; its result
     * comes back to closedCallBack as changeTplClose.
     */
    private void changeTpl() {
        DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
        Map<String, String> calPersonCalTableMap = new HashMap<>(calEntryEntity.size());
        // Keys are person ids as strings; rows of one person collapse to one key, and the last
        // row's caltableid is kept.
        calEntryEntity.forEach(calDy -> {
            String previousValue = calPersonCalTableMap.put(String.valueOf(calDy.getLong("calpersonid")),
                    String.valueOf(calDy.getLong("caltableid")));
        });
        Long payRollGroupId = getModel().getDataEntity().getLong("payrollgroup.id");
        Long orgId = getModel().getDataEntity().getLong("org.id");
        String orgName = getModel().getDataEntity().getString("org.name");
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);
        show.setCustomParam("isChangeTpl", "true");
        show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
        show.setCustomParam("calTaskId", SWCArrayUtils.objectArray2String(this.getCalTaskId().toArray(), ","));
        show.setCustomParam("orgId", String.valueOf(orgId));
        show.setCustomParam("orgName", orgName);
        show.setCustomParam("payrollgroupId", payRollGroupId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "changeTplClose");
        show.setCloseCallBack(closeCallBack);
        this.getView().showForm(show);
    }

    /**
     * The answer arrives in confirmCallBack under the CHANGETPL callback id.
     */
    private void changeTplConfirm() {
        getView().showConfirm(
                ResManager.loadKDString("切换模板后，将应用新的审批单模板重新生成审批单内容。确定继续？",
                        "CalApproveBillEdit_8", "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGETPL));
    }

    /**
     * Status "F" forces the view status on the show parameter and hides the modify and submit
     * buttons.
     */
    private void isAbandonedStatus() {
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if ("F".equals(billStatus)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "bar_modify", "bar_submit");
            this.getView().updateView("bar_modify");
            this.getView().updateView("bar_submit");
        }
    }

    /**
     * Reads the fbasedataid_id of each caltasks entry; duplicates are removed keeping first-seen
     * order, and a null data entity gives an empty list.
     */
    private List<Long> getCalTaskId() {
        List<Long> calTaskIds = new ArrayList<>(10);
        DynamicObject dataEntity = getModel().getDataEntity();
        if(dataEntity != null){
            DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");
            for (DynamicObject caltask : caltasks) {
                calTaskIds.add(caltask.getLong("fbasedataid_id"));
            }
        }
        calTaskIds = calTaskIds.stream().distinct().collect(Collectors.toList());
        return calTaskIds;
    }
}
