/*
 * Backs the edit form of a payroll scene, whose entry grid holds one row per salary calculation
 * style, with an attach condition and a multi-select business data cell. Field selections are
 * filtered by the chosen org and country, and are refused until those are filled. Changing org or
 * country clears the dependent fields and the whole entry. When a row's attach condition is "0",
 * its business data cell is locked and its ids are parked in the page cache under the row's
 * calculation style id, to be restored when the condition changes again. Picking calculation
 * styles or business data opens a multi-select list, and closedCallBack applies the returned
 * selection to the entry.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCPayRollSceneEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log logger = LogFactory.getLog(SWCPayRollSceneEdit.class);
    /**
     * Used twice: as the prefix of the page cache key, joined with a comma to the calculation
     * style id (style 42 gives "bizDataIdSetCache,42"), and as the field name inside the cached
     * JSON.
     */
    private static final String CACHE_BIZ_DATA_ID_SET = "bizDataIdSetCache";
    //新增薪资计算方式的操作
    private static final String ADD_SALARY_CAL_STYLE = "add_salary_cal_cstyle";
    /**
     * Operation key of entry deletion; beforeDoOperation uses it to park the business data of the
     * selected rows before they go.
     */
    private static final String DELETE_ENTRY = "deleteentry";

    /**
     * @param event 添加监听器
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Each of these six fields is handled in beforeF7Select, where it gets an org or org and
        // country filter.
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this, "periodtype", "calrule",
                "callistrule", "calbordermulbd", "salaryslipview", "callistview");
        addClickListeners("calbordermulbd");
        addClickListeners(SWCPayRollSceneEdit.ADD_SALARY_CAL_STYLE);
        addClickListeners(DELETE_ENTRY);
        // Registering for data binding lets entryGridBindData reapply the cell locks each time the
        // grid is bound.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
    }

    /**
     * 在数据绑定完成之前，锁定前端界面的单元格
     *
     * @param event 绑定事件
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        //绑定完之前重置业务数据的锁定
        this.lockBizDataCellIfNeeded(null);
        // Marks the model as unchanged, so the state left by loading is not counted as an edit by
        // the user.
        this.getModel().setDataChanged(false);
    }

    /**
     * @param formView 初始化后锁定基础数据，之后不可编辑
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // The service receives the view each time one is assigned to this plugin.
        SWCPayRollSceneService.createInstance().lockCommonFields(this.getView());
    }

    /**
     * 新建界面后锁定需要锁定的业务数据单元格
     *
     * @param event 创建新数据事件
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        // Null makes the locked rows come from the model, that is, rows whose attach condition is
        // "0".
        this.lockBizDataCellIfNeeded(null);
        // Refreshes the grid so the new lock state reaches the client.
        this.getView().updateView("entryentity");
    }


    /**
     * 属性值变化监听器
     *
     * @param args 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        if (SWCArrayUtils.isEmpty(args.getChangeSet())) {
            return;
        }

        // Only the first change in the set is handled; other rows in a batch change are ignored
        // here.
        ChangeData changeData = args.getChangeSet()[0];
        if (changeData == null) {
            return;
        }
        //根据变化的属性制定方法
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            //如果国家和组织变化则需要清除相应的数据
            case "country":
            case "org":
                // The property name is passed on because only an org change also clears the list
                // rule and list view.
                this.clearInfoIfCountryAndOrgChanged(args.getProperty().getName(), changeData);
                break;
            case "attachcondition":
                //记录手风琴的锁定状态和锁定后的数据
                this.updateMultiBizDataEntryViewList(changeData);
                break;
            default:
                break;
        }
    }


    /**
     * 操作执行前的处理
     *
     * @param operateArgs 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs operateArgs) {
        super.beforeDoOperation(operateArgs);

        // The operation key decides which branch runs; unlisted keys fall through with no effect.
        FormOperate formOperate = (FormOperate) operateArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            //薪资计算方式新增
            case ADD_SALARY_CAL_STYLE:
                // Org is checked before country, so a form missing both shows only the org tip
                // before the operation is cancelled.
                List<String> fieldList = Arrays.asList("org", "country");
                if (this.checkFieldInValid(fieldList)) {
                    operateArgs.setCancel(true);
                    break;
                }
                this.openSalaryCalStyleBaseView();
                break;
            //为操作标记isDetail
            case "changesave":
            case "save":
            case "submit":
            case "donothing_confirmchange":
            case "auditconfirmchange":
                OperateOption option = formOperate.getOption();
                // The flag is carried to the operation through its option as the string "true".
                option.setVariableValue("isDetail", Boolean.TRUE.toString());
                break;
            case DELETE_ENTRY:
                // Runs before rows are removed, so the business data of each deleted row is
                // written to the page cache.
                this.deleteCache(operateArgs);
                break;

            default:
                break;
        }

    }


    /**
     * F7过滤
     *
     * @param beforeF7SelectEvent F7筛选事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "periodtype":
            case "calrule":
            case "salaryslipview":
                // These three fields depend on both org and country and cannot be chosen until
                // both are filled.
                List<String> fieldList = Arrays.asList("org", "country");
                if (this.checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // The filter is built from the current data entity, the org and country keys, and
                // the field being selected.
                QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(),
                        "org", "country", name);
                beforeF7SelectEvent.addCustomQFilter(filter);
                logger.info("SWCPayRollSceneEdit.beforeF7Select: the filter info is {}",
                        beforeF7SelectEvent.getCustomQFilters());
                break;
            //列表方案和列表规则只需要根据组织过滤
            case "callistview":
            case "callistrule":
                // List view and list rule need only the org, so country is passed as null below.
                List<String> fieldList1 = Collections.singletonList("org");
                if (this.checkFieldInValid(fieldList1)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                QFilter filter1 = SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(),
                        "org", null, name);
                beforeF7SelectEvent.addCustomQFilter(filter1);
                break;
            //业务数据的F7,点击时改为打开多选界面
            case "calbordermulbd":
                List<String> fieldList2 = Arrays.asList("org", "country");
                if (this.checkFieldInValid(fieldList2)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                QFilter filter2 = SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(),
                        "org", "country", name);
                // Business data items must also have islistgenerate "1" and cycle "0";
                // openBizDataMultiSelectedView applies the same two conditions.
                filter2.and("islistgenerate", "=", "1");
                filter2.and("cycle", "=", "0");
                // Lookup, id set from the client and typed number get the filter; a click is
                // cancelled and replaced by the custom multi-select list; any other source is
                // cancelled outright.
                if ("getLookUpList".equals(beforeF7SelectEvent.getSourceMethod())
                        || "setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())
                        || "setItemByNumber".equals(beforeF7SelectEvent.getSourceMethod()))
                    beforeF7SelectEvent.addCustomQFilter(filter2);
                else if ("click".equals(beforeF7SelectEvent.getSourceMethod())) {
                    beforeF7SelectEvent.setCancel(true);
                    this.openBizDataMultiSelectedView();
                } else
                    beforeF7SelectEvent.setCancel(true);
                break;

            default:
                break;
        }
    }

    /**
     * 分录绑定数据时刷新业务数据单元格的锁定
     *
     * @param event 绑定数据事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // Each binding may rebuild the grid's cells, so locks are worked out again from the model.
        this.lockBizDataCellIfNeeded(null);
    }

    /**
     * 选择相应的弹框回调
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        //获取回调数据
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the list was closed without a selection, so the entry is left as
        // it is.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();

        // The action id is the one given to the CloseCallBack when each list was opened.
        switch (actionId) {
            case "hsas_salarycalcstyle":
                this.updateEntryEntity(returnData);
                break;
            case "hsbs_bizitem":
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
                    // No row index is given, so the value goes to the entry's current row, which
                    // openBizDataMultiSelectedView set to the clicked row.
                    this.getView().getModel().setValue("calbordermulbd", collection.getPrimaryKeyValues());
                }
                break;
            default:
                break;
        }
    }


    /**
     * 当界面修改国家和组织时，需要将界面上相应的数据给清除
     *
     * @param propertyName 国家和组织
     * @param changeData   更改的数据值
     */
    private void clearInfoIfCountryAndOrgChanged(String propertyName, ChangeData changeData) {
        DynamicObject newDyObj = (DynamicObject) changeData.getNewValue();
        DynamicObject oldDyObj = (DynamicObject) changeData.getOldValue();
        // Clears when either value is null (including the first fill) or the ids differ;
        // reselecting the same org, old id 100 and new id 100, changes nothing.
        if (newDyObj == null || oldDyObj == null || newDyObj.getLong("id") != oldDyObj.getLong("id")) {
            if ("org".equals(propertyName)) {
                IDataModel model = this.getModel();
                // 组织修改，清空列表方案和列表规则
                model.setValue("callistrule", null);
                model.setValue("callistview", null);
            }

            // The three filtered fields and all entry rows are cleared, because they were chosen
            // under the old org or country filter.
            this.clearCommonData();
            this.getView().updateView();
        }
    }

    /**
     * 判断相应字段是否为空
     *
     * @param fieldList 键
     * @return 是否合法
     */
    private boolean checkFieldInValid(List<String> fieldList) {
        // An empty key list is reported as invalid.
        if (SWCListUtils.isEmpty(fieldList)) {
            return true;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (String field : fieldList) {
            boolean hasInputted;
            Object dyObj = dataEntity.get(field);
            // True here means the field is missing: the value is null, or a data object whose id
            // is 0. A non-null value that is not a data object counts as filled.
            hasInputted = (dyObj == null) || (dyObj instanceof DynamicObject && ((DynamicObject) dyObj).getLong("id") == 0L);

            if (hasInputted) {
                // The loop stops at the first missing field, so only one tip is shown, in the
                // order of the given list.
                this.showMustInputInfoForPointKey(field);
                return true;
            }
        }
        return false;
    }


    /**
     * 附加条件变化时暂存业务数据或尝试从缓存取值
     *
     * @param changeData 更改数据值
     */
    private void updateMultiBizDataEntryViewList(ChangeData changeData) {
        // The row comes from the change data's row index in the entry.
        DynamicObject dynamicObject = (DynamicObject)
                this.getModel().getEntryEntity("entryentity").get(changeData.getRowIndex());

        // "0" parks the row's business data and empties the cell; any other value tries to restore
        // what was parked.
        if ("0".equals(changeData.getNewValue())) {
            this.clearBizDataIfLocked(dynamicObject);
        } else {
            this.putLastValueIfExists(dynamicObject);
        }
        //数据和视图需要刷新
        this.getView().updateView("entryentity", changeData.getRowIndex());
        this.lockBizDataCellIfNeeded(null);//这个目的是刷新锁定状态
    }

    /**
     * 尝试将缓存的业务数据回显到对应界面
     *
     * @param currDyObj 当前分录的动态对象
     */
    private void putLastValueIfExists(DynamicObject currDyObj) {
        // The key is built from the row's calculation style id, so the cached ids follow the style
        // and not the row position.
        String salaryCalcStyleKey = CACHE_BIZ_DATA_ID_SET + "," + currDyObj.getLong("salarycalcstyle.id");
        String lastBizDataJson = this.getView().getPageCache().get(salaryCalcStyleKey);
        // Nothing was parked for this style, so the cell keeps whatever it holds.
        if (lastBizDataJson == null) {
            return;
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The target row is the grid's focused row on the client.
        int currRowIndex = clientViewProxy.getEntryState("entryentity").getFocusRow();
        DynamicObjectCollection multiBizDataColl = this.getModel().getEntryRowEntity("entryentity", currRowIndex).getDynamicObjectCollection("calbordermulbd");
        // Cleared first so the restored ids replace the cell's contents instead of adding to them.
        multiBizDataColl.clear();

        // The cached text has the form {"bizDataIdSetCache":[ids]}; each id becomes a new item in
        // the cell. The cache entry is not removed afterwards.
        JSONObject lastDataJsonObject = (JSONObject) JSON.parseObject(lastBizDataJson);
        JSONArray bizDataIdJsonArr = (JSONArray) lastDataJsonObject.get(CACHE_BIZ_DATA_ID_SET);
        //重新放入业务数据
        bizDataIdJsonArr.forEach(bizDataId -> multiBizDataColl.addNew().set("fbasedataid_id", bizDataId));
    }


    /**
     * 根据锁定的行锁定相应数据
     *
     * @param seqArr 锁定行的序号
     */
    private void lockBizDataCellIfNeeded(int[] seqArr) {
        // A null argument means the rows are derived from the model. An empty result means nothing
        // is locked. Rows that are not locked get their cell unlocked.
        int[] needLockRows = seqArr != null ? seqArr : this.needLockRows();
        // A set gives quick membership tests when working out the rows to unlock.
        Set<Integer> lockSet = new HashSet<>(16);
        if (needLockRows != null) {
            Arrays.stream(needLockRows).forEach(lockSet::add);
        }
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Every row not locked is unlocked; with 4 rows and locked rows {1,3} this gives [0,2].
        int[] unlockRows = IntStream.range(0, rowCount).filter(i -> !lockSet.contains(i)).toArray();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Unlocking comes first, so a row that has left the locked set loses its old lock.
        if (unlockRows.length > 0) {
            Map<String, int[]> unlockMap = new HashMap<>(16);
            unlockMap.put("calbordermulbd", unlockRows);
            SWCGridUtils.lockCell(proxy, "entryentity", unlockMap, false);
        }
        // Null or empty means no rows need locking, so only the unlock step above applies.
        if (needLockRows == null || needLockRows.length == 0) {
            return;
        }
        Map<String, int[]> cellMap = new HashMap<>(16);
        cellMap.put("calbordermulbd", needLockRows);
        SWCGridUtils.lockCell(proxy, "entryentity", cellMap, true);

    }

    /**
     * 计算需要锁定业务数据单元格的行
     *
     * @return 对应的锁定行的索引
     */
    private int[] needLockRows() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            // Null for an empty entry, which lockBizDataCellIfNeeded reads as nothing to lock.
            return null;
        }
        // seq counts from 1 and grid rows from 0, so a locked row with seq 3 gives index 2.
        return entryEntity
                .stream()
                .filter(dyObj -> "0".equals(dyObj.getString("attachcondition")))
                .mapToInt(dyObj -> dyObj.getInt("seq") - 1)
                .toArray();
    }


    /**
     * 将该行绑定的业务数据暂存到缓存，并从分录中移除
     *
     * @param currDyObj 所在行
     */
    private void clearBizDataIfLocked(DynamicObject currDyObj) {
        // Null rows are skipped.
        if (currDyObj == null) {
            return;
        }
        DynamicObjectCollection multiBizDataColl = currDyObj.getDynamicObjectCollection("calbordermulbd");
        //暂存缓存
        if (SWCListUtils.isEmpty(multiBizDataColl)) {
            return;
        }
        // Ids are read as strings and turned into Long; the set drops duplicates.
        Set<Long> bizDataIdSet = multiBizDataColl
                .stream()
                .map(bizData -> bizData.getString("fbasedataid_id"))
                .map(Long::valueOf)
                .collect(Collectors.toSet());

        JSONObject bizDataJson = new JSONObject();
        bizDataJson.put(CACHE_BIZ_DATA_ID_SET, bizDataIdSet);


        // Same key format that putLastValueIfExists reads, so the parked ids can be found again by
        // calculation style id.
        String salaryCalcStyleKey = CACHE_BIZ_DATA_ID_SET + "," + currDyObj.getLong("salarycalcstyle.id");
        this.getView().getPageCache().put(salaryCalcStyleKey, bizDataJson.toJSONString());

        //从真实数据中移除
        currDyObj.set("calbordermulbd", null);
    }

    /**
     * 清除一般的界面数据
     */
    private void clearCommonData() {
        // Clears the three org and country filtered fields and deletes every entry row.
        IDataModel model = this.getModel();
        model.setValue("periodtype", null);
        model.setValue("calrule", null);
        model.setValue("salaryslipview", null);
        model.deleteEntryData("entryentity");
    }

    /**
     * 展示弹窗信息提醒用户输入
     *
     * @param fieldKey 输入的键
     */
    private void showMustInputInfoForPointKey(String fieldKey) {
        Map<String, String> errMsgMap = PayRollSceneErrorInfo.getErrMsgMap();
        String errMsg;
        // A tip is shown only when the key has a message in the error map; otherwise nothing is
        // shown.
        if (SWCStringUtils.isNotEmpty(fieldKey) && (errMsg = errMsgMap.get(fieldKey)) != null) {
            this.getView().showTipNotification(errMsg);
        }
    }


    /**
     * 选择薪资计算方式
     */
    private void openSalaryCalStyleBaseView() {
        //找到当前行的序号
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The focused row is made the current row before the list opens.
        int currRowIndex = clientViewProxy.getEntryState("entryentity").getFocusRow();
        //设置为当前行
        this.getModel().setEntryCurrentRowIndex("entryentity", currRowIndex);
        // Multi-select list of salary calculation styles, shown with the form
        // hsbp_allowreturnnullf7.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salarycalcstyle", true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        // The action id "hsas_salarycalcstyle" routes the result to updateEntryEntity.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_salarycalcstyle"));

        //设置动态过滤
        QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(),
                "org", "country", "salarycalcstyle");

        //只显示salarycalstyle为1的计算方式
        filter.and("salarycalstyle", "=", "1");
        // The org, country and salarycalstyle = "1" filter limits which styles the list shows.
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        // Styles already in the entry are preselected, so the returned set is the complete new
        // choice; updateEntryEntity removes any style that is no longer ticked.
        Object[] selectedSalaryCalStyleIdArr = this.getSelectedSalaryCalStyleIdArr();
        if (!SWCArrayUtils.isEmpty(selectedSalaryCalStyleIdArr)) {
            showParameter.setSelectedRows(selectedSalaryCalStyleIdArr);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取已经选过的薪资计算方式ID
     *
     * @return id列表
     */
    private Object[] getSelectedSalaryCalStyleIdArr() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            // Null for an empty entry, in which case no rows are preselected.
            return null;
        }
        // Collects the calculation style id of each row, duplicates included.
        List<Long> salaryCalStyleList = entryEntity
                .stream()
                .map(dyObj -> dyObj.getLong("salarycalcstyle.id"))
                .collect(Collectors.toList());
        QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(),
                "org", "country", "salarycalcstyle");

        //只取salarycalstyle为1的计算方式
        filter.and("salarycalstyle", "=", "1");
        //id列表
        filter.and("id", "in", salaryCalStyleList);

        // The helper gets the same conditions the list uses, plus id in the entry's ids, so only
        // styles the list can show are preselected.
        return SWCPayRollSceneHelper.getValidCalSalaryStyleIdArr(filter);

    }

    /**
     * 删除缓存
     *
     * @param args 删除分录的事件
     */
    private void deleteCache(BeforeDoOperationEventArgs args) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The rows ticked in the grid on the client; with none, nothing is parked.
        int[] selectedRows = clientViewProxy.getEntryState("entryentity").getSelectedRows();
        if (selectedRows.length == 0) {
            return;
        }
        for (int selectRow : selectedRows) {
            // Each selected row's business data is parked under its calculation style id.
            DynamicObject currDyObj = this.getModel().getEntryRowEntity("entryentity", selectRow);
            this.clearBizDataIfLocked(currDyObj);
        }
    }

    /**
     * 根据已勾选的计算方式更新分录
     *
     * @param returnData 最新的已勾选的计算方式
     */
    private void updateEntryEntity(Object returnData) {
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        // Each returned primary key is taken as a Long calculation style id.
        List<Long> newSalaryCalStyleIdList = listSelectedRowCollection
                .stream()
                .map(pkId -> (Long) pkId.getPrimaryKeyValue())
                .collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The whole rebuild runs between beginInit and endInit on the model.
        model.beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();

        //1、本地取消勾选计算方式,同步到界面
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldSalaryCalStyleId = entryDyObj.getLong("salarycalcstyle.id");
            // Example: the entry holds styles 1 and 2 and the list returns 2 and 3; row 1 is
            // parked and removed, 2 stays, and the new list is left as [3].
            if (!newSalaryCalStyleIdList.contains(oldSalaryCalStyleId)) {
                //删除本地已经绑定的业务数据
                this.clearBizDataIfLocked(entryDyObj);
                //需要将不存在的计算方式给移除出去，首先从实体中移除
                iterator.remove();
            } else {
                // Long.valueOf makes this call remove(Object), removing the id rather than the
                // element at that position.
                newSalaryCalStyleIdList.remove(Long.valueOf(oldSalaryCalStyleId));
            }
        }
        //锁定的行
        Set<Integer> needLockRows = new HashSet<>(16);
        //2、上述过程实体中删除的行，需要重新计算序号
        TableValueSetter vs = new TableValueSetter();
        // Surviving rows are copied with gap-free indexes from 0, since removed rows leave holes
        // in the old order.
        int index = 0;
        for (DynamicObject lastDyObj : entryEntity) {
            vs.set("salarycalcstyle", lastDyObj.getLong("salarycalcstyle.id"), index);
            String attachCondition = lastDyObj.getString("attachcondition");
            // Rows whose attach condition is "0" are collected here for locking after the rebuild.
            if ("0".equals(attachCondition)) {
                needLockRows.add(index);
            }
            vs.set("attachcondition", lastDyObj.getString("attachcondition"), index);
            vs.set("calbordermulbd", lastDyObj.getDynamicObjectCollection("calbordermulbd"), index);
            index++;
        }


        //在分录里面添加界面新增的计算方式
        for (Long newSalaryCalStyleId : newSalaryCalStyleIdList) {
            // Each newly chosen style gets a new row with attach condition "0", which is locked
            // and has no business data.
            vs.set("salarycalcstyle", newSalaryCalStyleId, index);
            vs.set("attachcondition", "0", index);
            needLockRows.add(index);
            index++;
        }

        //更新分录
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
        //锁定相应的行
        int[] needLockRowsArr = needLockRows.stream().mapToInt(Integer::intValue).toArray();
        this.lockBizDataCellIfNeeded(needLockRowsArr);
        model.endInit();
        // The full view is refreshed after endInit so the rebuilt entry is shown.
        this.getView().updateView();
    }


    /**
     * 打开业务数据的弹窗(多选)
     */
    private void openBizDataMultiSelectedView() {
        //添加当前行的标签
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The focused row becomes the current row, so the callback's setValue writes into the row
        // that was clicked.
        int currClickRowIndex = clientViewProxy.getEntryState("entryentity").getFocusRow();

        this.getModel().setEntryCurrentRowIndex("entryentity", currClickRowIndex);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_bizitem", true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_bizitem"));

        // Same conditions as the lookup path in beforeF7Select, so the list and typed input offer
        // the same items.
        QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(),
                "org", "country", "calbordermulbd");

        filter.and("islistgenerate", "=", "1");
        filter.and("cycle", "=", "0");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        DynamicObject calBorderEntity = this.getModel().getEntryRowEntity("entryentity", currClickRowIndex);
        DynamicObjectCollection multiBizDataColl = calBorderEntity.getDynamicObjectCollection("calbordermulbd");
        //当本地存在有数据需要回显
        if (!SWCListUtils.isEmpty(multiBizDataColl)) {
            // Ids already in the cell are preselected, so the returned selection replaces the
            // cell's full contents.
            Object[] bizDataItems = multiBizDataColl
                    .stream()
                    .map(bizData -> bizData.getLong("fbasedataid_id"))
                    .toArray();
            showParameter.setSelectedRows(bizDataItems);
        }
        this.getView().showForm(showParameter);
    }


}
