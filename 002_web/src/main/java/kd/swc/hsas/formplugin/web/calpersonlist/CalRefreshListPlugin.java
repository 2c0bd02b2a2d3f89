/*
 * Backs a confirmation dialog that shows which salary files a payroll calculation task would add
 * to, update in or delete from its person list, each in its own bill list with its own left-side
 * box, count label and tab. The task id and the three id arrays arrive as custom form parameters,
 * and setFilter turns them into list filters. A fast-filter search stores filter strings in the
 * page cache, and setFilter reads them back when the lists reload. Clicking a box restyles the
 * left panel and switches the tab. OK calls the remote update service, opens a progress page in
 * the parent view and sets a page-cache flag that pageRelease checks before releasing the task.
 * Export writes the selected rows of each list to one xlsx file in the temp file cache.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsas.formplugin.task.CalDoRefreshBallClick;
import kd.swc.hsas.formplugin.task.CalDoRefreshBallTask;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Implements SetFilterListener and SelectRowsEventListener so that one instance can be registered
 * on all three bill lists in initialize; listRowClick is the handler those row-click registrations
 * reach.
 */
public class CalRefreshListPlugin extends AbstractListPlugin implements SetFilterListener, SelectRowsEventListener {
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String EXCEL_SUFFIX = ".xlsx";
    private static final Log logger = LogFactory.getLog(CalRefreshListPlugin.class);

    /**
     * Localized captions resolved once per plugin instance; doExport uses them as the sheet names
     * for the three categories.
     */
    private final String addPerson = ResManager.loadKDString("添加人员", "CalRefreshListPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String updatePerson = ResManager.loadKDString("更新人员", "CalRefreshListPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String delPerson = ResManager.loadKDString("删除人员", "CalRefreshListPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]);

    /**
     * Control keys on the form. The *_AP containers are the clickable left boxes, *_LABEL their
     * captions, *_NUM the "total/selected" labels, TAB and TAB_* the tab container and its pages,
     * and the grid view keys name each list's grid.
     */
    private final String TO_ADD_AP = "toaddap";
    private final String TO_UPDATE_AP = "toupdateap";
    private final String TO_DEL_AP = "todelap";
    private final String TO_ADD_LABEL = "toaddlabel";
    private final String TO_UPDATE_LABEL = "toupdatelabel";
    private final String TO_DEL_LABEL = "todellabel";
    private final String TO_ADD_NUM = "toaddnum";
    private final String TO_UPDATE_NUM = "toupdatenum";
    private final String TO_DEL_NUM = "todelnum";
    private final String TIP_LABEL = "tiplabelap";
    private final String TAB = "tabap";
    private final String TAB_ADD = "tabaddap";
    private final String TAB_UPDATE = "tabupdateap";
    private final String TAB_DEL = "tabdelap";
    private final String ADD_LIST_GRID_VIEW_AP = "addlistgridviewap";
    private final String UPDATE_LIST_GRID_VIEW_AP = "updatelistgridviewap";
    private final String DEL_LIST_GRID_VIEW_AP = "dellistgridviewap";

    /**
     * Export column order. writerContent writes column j from entry j, so this order has to line
     * up with the column captions writerHeader reads from the add grid view, after that method
     * skips the fseq column. For example, column 0 is filled from hisversion.
     */
    private static final List<String> salaryFileColumnFields = new ArrayList<>(10);

    static {
        // 业务状态	单据状态	薪酬核算方式	任职组织	薪酬地区	薪酬类别	核算部门
        // 管控范围 开始期间 创建人 创建时间	结束时间	最后修改人	修改时间
        salaryFileColumnFields.add("hisversion");
        salaryFileColumnFields.add("number");
        salaryFileColumnFields.add("employee.person.name");
        salaryFileColumnFields.add("employee.empnumber");
        salaryFileColumnFields.add("status");
        salaryFileColumnFields.add("paystatus");
        salaryFileColumnFields.add("salarycalcstyle.name");
        salaryFileColumnFields.add("org.name");
        salaryFileColumnFields.add("payrollregion.name");
        salaryFileColumnFields.add("payrollgroup.name");
        salaryFileColumnFields.add("depcytype.name");
        salaryFileColumnFields.add("adminorg.name");
        salaryFileColumnFields.add("empgroup.name");
        salaryFileColumnFields.add("startpaydate");
        salaryFileColumnFields.add("managingscope.managingscope.name");
        salaryFileColumnFields.add("creator.name");
        salaryFileColumnFields.add("createtime");
        salaryFileColumnFields.add("datastatus");
        salaryFileColumnFields.add("bsed");
        salaryFileColumnFields.add("bsled");
        salaryFileColumnFields.add("modifier.name");
        salaryFileColumnFields.add("modifytime");
    }

    /**
     * Wires the same handler set onto each of the three lists and boxes. Lambdas are needed
     * because select-all and clear-selection do not pass through listRowClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList addBill = (BillList) this.getControl("addbill");
        BillList updateBill = (BillList) this.getControl("updatebill");
        BillList delBill = (BillList) this.getControl("delbill");

        Container addContainer = this.getControl(TO_ADD_AP);
        Container updateContainer = this.getControl(TO_UPDATE_AP);
        Container delContainer = this.getControl(TO_DEL_AP);
        addContainer.addClickListener(this);
        updateContainer.addClickListener(this);
        delContainer.addClickListener(this);
        addBill.addSetFilterListener(this);
        updateBill.addSetFilterListener(this);
        delBill.addSetFilterListener(this);
        addBill.addListRowClickListener(this);
        updateBill.addListRowClickListener(this);
        delBill.addListRowClickListener(this);

        // Each lambda finds its list from the event source, so changeNumLabelText refreshes only
        // the count label that belongs to that list.
        addBill.addListRowSelectAllListeners(evt ->  {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        updateBill.addListRowSelectAllListeners(evt ->  {
            BillList billList = (BillList) evt.getSource();
            String billKey= billList.getKey();
            changeNumLabelText(billKey);
        });

        delBill.addListRowSelectAllListeners(evt ->  {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        addBill.addClearSelectionListener(evt ->  {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        updateBill.addClearSelectionListener(evt ->  {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        delBill.addClearSelectionListener(evt ->  {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });
    }

    /**
     * Registers the three bottom buttons and a search handler on the filter container. The search
     * handler does not filter the lists directly; it only caches filter strings for setFilter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncancel", "btnok", "btnexport");
        FilterContainer filterContainer = this.getControl("filtercontainerap");

        /**
         * 懒加载过滤条件-查询
         */
        filterContainer.addSearchClickListener(searchClickEvent -> {
            // Two variants are built from the same fast-filter values. The add variant rewrites
            // field paths for salary-file rows, and the other is anchored on the calculation task
            // id.
            QFilter addFilters = getQueryFilters(true);
            QFilter updateFilters = getQueryFilters(false);

            // A null result means the parser produced nothing. Removing the cache key makes
            // setFilter apply only the id restriction, so a cleared search widens the lists again.
            if (addFilters == null) {
                this.getView().getPageCache().remove("fileFilters");
            } else {
                this.getView().getPageCache().put("fileFilters", addFilters.toString());
            }

            if (updateFilters == null) {
                this.getView().getPageCache().remove("personFilters");
            } else {
                this.getView().getPageCache().put("personFilters", updateFilters.toString());
            }
            // Refreshing the tab container makes the lists query again, so setFilter reads the
            // strings just cached.
            this.getView().updateView(TAB);
        });
    }

    /**
     * Runs before the lists bind so that the index column, the pagination bar and the query type
     * are in place on the first load of all three lists.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList addBill = (BillList) this.getControl("addbill");
        BillList updateBill = (BillList) this.getControl("updatebill");
        BillList delBill = (BillList) this.getControl("delbill");

        // 绘制序号列
        addBill.setIndexMode(true);
        updateBill.setIndexMode(true);
        delBill.setIndexMode(true);
        ListGridView addGridView = this.getControl(ADD_LIST_GRID_VIEW_AP);
        ListGridView updateGridView = this.getControl(UPDATE_LIST_GRID_VIEW_AP);
        ListGridView delGridView = this.getControl(DEL_LIST_GRID_VIEW_AP);
        addGridView.setPaginationHide(false);
        updateGridView.setPaginationHide(false);
        delGridView.setPaginationHide(false);
        // 列表查询
        addBill.setQueryType("0");
        updateBill.setQueryType("0");
        delBill.setQueryType("0");
    }

    /**
     * After binding, every row of each list is selected, the empty categories are hidden, and the
     * count labels show the full total as both total and selected, for example "共5人，已选5人" for five
     * rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList addBill = (BillList) this.getControl("addbill");
        BillList updateBill = (BillList) this.getControl("updatebill");
        BillList delBill = (BillList) this.getControl("delbill");

        /**
         * 默认全选
         */
        selectAllRows("addbill");
        selectAllRows("updatebill");
        selectAllRows("delbill");
        updateBill.selectAllRows();
        delBill.selectAllRows();
        addBill.selectAllRows();

        /**
         * 根据列表是否有数据，判断左侧ap和标签是否显示
         */
        int addCount = addBill.queryBillDataCount();
        int updataCount = updateBill.queryBillDataCount();
        int delCount = delBill.queryBillDataCount();
        if (addCount == 0) {
            this.getView().setVisible(false, new String[]{TO_ADD_AP});
        } else {
            this.getView().setVisible(true, new String[]{TO_ADD_AP});
        }
        if (updataCount == 0) {
            this.getView().setVisible(false, new String[]{TO_UPDATE_AP});
        } else {
            this.getView().setVisible(true, new String[]{TO_UPDATE_AP});
        }
        if (delCount == 0) {
            this.getView().setVisible(false, new String[]{TO_DEL_AP});
        } else {
            this.getView().setVisible(true, new String[]{TO_DEL_AP});
        }

        /**
         * 新增无数据，默认优先级ap
         */
        if (addCount <= 0) {
            if (updataCount > 0) {
                Container updateAp = this.getControl(TO_UPDATE_AP);
                updateAp.click();
            } else if (delCount > 0) {
                Container delAp = this.getControl(TO_DEL_AP);
                delAp.click();
            }
        }

        /**
         * 把列表总人数／已选人数改成变量，备注：总是根据真实的列表总数
         */
        ((Label) this.getControl(TO_ADD_NUM)).setText(numLabelText(addCount, addCount));
        ((Label) this.getControl(TO_UPDATE_NUM)).setText(numLabelText(updataCount, updataCount));
        ((Label) this.getControl(TO_DEL_NUM)).setText(numLabelText(delCount, delCount));
    }

    /**
     * Adds the id restriction, and any cached fast filter, for whichever list is loading. The
     * custom parameters are cast to JSONArray and reparsed as Long lists, so these parameters have
     * to be present when the dialog is shown.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        String billKey = billList.getKey();
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        switch (billKey) {
            case "addbill":
                // The add list is restricted directly by salary-file history (version) ids passed
                // in by the caller.
                JSONArray addJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("addFileHisIds");
                List<Long> addFileHisIds = JSONObject.parseArray(addJsonArray.toJSONString(), Long.class);
                QFilter fileIdFilter = new QFilter("id", "in", addFileHisIds);
                // The add, update and delete lists all read the "fileFilters" entry, which holds
                // the add-variant filter with its salary-file field paths. The "personFilters"
                // entry is not read here.
                String addFilter = getView().getPageCache().get("fileFilters");
                if (addFilter != null) {
                    // The cached value is a QFilter's toString output, rebuilt with QFilter.of. It
                    // goes into the event's filter list alongside the id filter, so the two
                    // conditions combine.
                    QFilter qFilter = QFilter.of(addFilter);
                    e.getQFilters().add(qFilter);
                }
                e.getQFilters().add(fileIdFilter);
                break;
            case "updatebill":
                JSONArray updateJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("updateFileIds");
                List<Long> updateFileIds = JSONObject.parseArray(updateJsonArray.toJSONString(), Long.class);
                String updateFilters = getView().getPageCache().get("fileFilters");
                if (updateFilters != null) {
                    QFilter qFilter = QFilter.of(updateFilters);
                    e.getQFilters().add(qFilter);
                }
                QFilter updateFilter = new QFilter("id", "in", updateFileIds);
                e.getQFilters().add(updateFilter);
                break;
            // The delete parameter holds salary-file ids, but the list rows are file versions. The
            // ids are therefore mapped through this task's hsas_calperson records to their
            // salaryfilev ids. For example, file A, whose person record points at version V, makes
            // the list show row V. With no matching records, the "in" list is empty.
            case "delbill":
                JSONArray delJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("delFileIds");
                List<Long> delFileIds = JSONObject.parseArray(delJsonArray.toJSONString(), Long.class);
                SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
                QFilter taskIdFilter = new QFilter("caltask.id", "=", calTaskId);
                QFilter boIdFilter = new QFilter("salaryfile.id", "in", delFileIds);
                DynamicObject[] calPersons = calPersonHelper.query("salaryfilev.id", new QFilter[]{boIdFilter,taskIdFilter});
                List<Long> delFileHisIds = Arrays.stream(calPersons)
                        .map(o -> o.getLong("salaryfilev.id"))
                        .collect(Collectors.toList());
                QFilter delFilter = new QFilter("id", "in", delFileHisIds);
                String delFilters = getView().getPageCache().get("fileFilters");
                if (delFilters != null) {
                    QFilter qFilter = QFilter.of(delFilters);
                    e.getQFilters().add(qFilter);
                }
                e.getQFilters().add(delFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the key of the clicked Button or Container. Any other source keeps the key
     * "0", which matches no case and falls to default.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        /**
         * 在refreshList页面，点击后给对应的背景框加粗框（点击谁就加谁，相当于一个滑动的高亮），会和前端组件做一个联动，但是这个样式仅限于点击触发的样式
         * 所以0－全部（默认全部高亮）这里就需要过滤掉
         */
        String apKey = "0";
        if (evt.getSource() instanceof Button) {
            Button button = (Button) evt.getSource();
            apKey = button.getKey();
        } else if (evt.getSource() instanceof Container) {
            Container container = (Container) evt.getSource();
            apKey = container.getKey();
        }

        BillList addBill = (BillList) this.getControl("addbill");
        BillList updateBill = (BillList) this.getControl("updatebill");
        BillList delBill = (BillList) this.getControl("delbill");
        // Selection sizes are read from all three lists before the switch; both export and OK need
        // the combined total.
        int addSelectRowSize = addBill.getSelectedRows().size();
        int updateSelectRowSize = updateBill.getSelectedRows().size();
        int delSelectRowSize = delBill.getSelectedRows().size();
        switch (apKey) {
            // The box cases only change presentation: they restyle the left panel, activate the
            // matching tab and set the tip text above the list.
            case TO_ADD_AP:
                changeLeftStyle(apKey, TO_ADD_LABEL, TAB_ADD);
                ((Label) this.getControl(TIP_LABEL)).setText(ResManager.loadKDString("以下人员档案符合核算范围，需新增，请确认人员。", "CalRefreshListPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            case TO_UPDATE_AP:
                changeLeftStyle(apKey, TO_UPDATE_LABEL, TAB_UPDATE);
                ((Label) this.getControl(TIP_LABEL)).setText(ResManager.loadKDString("以下人员档案信息有调整，需更新并储存版本，请确认人员。", "CalRefreshListPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            case TO_DEL_AP:
                changeLeftStyle(apKey, TO_DEL_LABEL, TAB_DEL);
                ((Label) this.getControl(TIP_LABEL)).setText(ResManager.loadKDString("以下人员档案不符合核算范围，需删除，请确认人员。", "CalRefreshListPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            // Export needs at least one selected row across the three lists. For example,
            // selections of 0, 2 and 0 produce a workbook with just the update sheet.
            case "btnexport":
                if ((addSelectRowSize + updateSelectRowSize + delSelectRowSize) == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选需要引出的数据。", "CalRefreshListPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                }
                doExport(addSelectRowSize, updateSelectRowSize, delSelectRowSize, addBill, updateBill, delBill);
                break;
            // The permission check comes before the selection check, so a user without the
            // permission gets the no-permission message even when nothing is selected.
            case "btnok":
                if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calperson", "2B+P9JO85L/T")) {
                    getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("核算名单", "CalRefreshListPlugin_19", SWC_HSAS_FORMPLUGIN, new Object[0]), ResManager.loadKDString("更新核算人员", "CalRefreshListPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0])));
                    return;
                }
                if ((addSelectRowSize + updateSelectRowSize + delSelectRowSize) == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选需要更新的数据。", "CalRefreshListPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                }
                doRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Cleans up when the page is released. It deletes the job record described by the serialized
     * sch_clientjobinfo parameter, drops this task's refresh progress entry from the app cache,
     * and deletes the record for sch_taskid.
     */
    @Override
    public void pageRelease(EventObject e) {
        IFormView view = getView();
        String jobInfoJson = (String) view.getFormShowParameter().getCustomParam("sch_clientjobinfo");
        JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobInfoJson, JobFormInfo.class);
        TaskRecordHelper.delTask(jobFormInfo.getJobInfo().getTaskId(), jobFormInfo, null);
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("calTaskId");
        String taskId = (String) view.getFormShowParameter().getCustomParam("sch_taskid");
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        appCache.remove(String.format("cache_getrefreshlist_progress_%s", calTaskId));
        TaskRecordHelper.delTask(taskId, jobFormInfo, "1");

        // 最后判断标记位
        if (SWCStringUtils.isEmpty(view.getPageCache().get("release"))) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
        }
        super.pageRelease(e);
    }

    /**
     * 【懒加载】监听列表行点击，修改已选人数／共有人数的文案
     */
    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        String billKey = billList.getKey();
        changeNumLabelText(billKey);
    }

    /**
     * The total comes from queryBillDataCount and the selected count from getSelectedRows.
     * updateView pushes only the changed label to the client. Unknown keys do nothing.
     */
    private void changeNumLabelText(String billKey) {
        BillList billList = (BillList) this.getControl(billKey);
        switch (billKey) {
            case "addbill":
                ((Label) this.getControl(TO_ADD_NUM)).setText(numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(TO_ADD_NUM);
                break;
            case "updatebill":
                ((Label) this.getControl(TO_UPDATE_NUM)).setText(numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(TO_UPDATE_NUM);
                break;
            case "delbill":
                ((Label) this.getControl(TO_DEL_NUM)).setText(numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(TO_DEL_NUM);
                break;
            default:
                break;
        }
    }

    /**
     * @param total  总数
     * @param select 选中数
     * @return 文案
     */
    private String numLabelText(int total, int select) {
        return MessageFormat.format(ResManager.loadKDString("共{0}人，已选{1}人", "CalRefreshListPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]), total, select);
    }

    /**
     * 核算列表更新
     *
     */
    private void doRefresh() {
        CalPersonListHelper listHelper = new CalPersonListHelper();
        BillList addBill = (BillList) this.getControl("addbill");
        BillList updateBill = (BillList) this.getControl("updatebill");
        BillList delBill = (BillList) this.getControl("delbill");

        // The page ids come from the parent view, and the close callback names the parent's
        // plugin, so the progress page and its doRefreshBack callback attach to the page that
        // opened this dialog.
        String pageId = this.getView().getParentView().getPageId();
        String rootId = this.getView().getParentView().getFormShowParameter().getRootPageId();
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CloseCallBack closeCallBack = new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonListViewPlugin", "doRefreshBack");
        Map<String, Object> params = new HashMap<>(16);
        params.put("calTaskId", calTaskId);

        // 构造一个任务对象
        JobInfo jobInfo = listHelper.createJobInfo(CalDoRefreshBallTask.class.getName());
        jobInfo.setParams(params);
        String calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
        String taskName = String.format(ResManager.loadKDString("更新核算人员_%s", "CalRefreshListPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]),calTaskName);
        jobInfo.setName(taskName);

        // 通过上面构造的任务对象创建一个任务表单对象
        JobFormInfo jobFormInfo = listHelper.createJobFormInfo(jobInfo, rootId, pageId, closeCallBack, CalDoRefreshBallClick.class.getName());
        // 不能停止
        jobFormInfo.setCanStop(Boolean.FALSE);
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        params.put("sch_clientjobinfo", jobInfoStr);
        params.put("parentId", this.getView().getParentView().getPageId());
        jobFormInfo.setParams(params);// 此参数会传到后台任务类

        // 获取进度页面的显示参数
        FormShowParameter formShowParameter = listHelper.getProgressView(jobFormInfo, "hsas_caldorefreshprog");

        // The selected primary keys of each list go to the service. refreshTotalNum is their sum;
        // for example, 2 + 3 + 1 = 6 for the progress page.
        List<Long> addSalaryFileHisIds = CalPersonListHelper.getSelectedPkid(addBill);
        List<Long> updateSalaryFileHisIds = CalPersonListHelper.getSelectedPkid(updateBill);
        List<Long> delCalPersonIds = CalPersonListHelper.getSelectedPkid(delBill);
        formShowParameter.setCaption(ResManager.loadKDString("更新核算人员", "CalRefreshListPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
        formShowParameter.setCustomParam("calTaskId", calTaskId);
        formShowParameter.setCustomParam("refreshTotalNum",addSalaryFileHisIds.size() + updateSalaryFileHisIds.size() + delCalPersonIds.size());

        // Calls the remote ICalPersonService.updateCalPerson with the task id followed by the add,
        // delete and update id lists, in that argument order. A non-empty return value is treated
        // as an error code, and CalPersonLockEnum turns it into the shown message.
        String errorCode = (String)SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "updateCalPerson",
                new Object[]{calTaskId, addSalaryFileHisIds, delCalPersonIds, updateSalaryFileHisIds});
        if (SWCStringUtils.isNotEmpty(errorCode)) {
            getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
            // On error the dialog stays open and "release" is not set, so pageRelease still
            // releases the task later.
            return;
        }

        // sendFormAction pushes the parent's pending showForm to the client. The release flag is
        // written before close so that pageRelease, when it runs for this page, skips the task
        // release.
        this.getView().getParentView().showForm(formShowParameter);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getPageCache().put("release", "false");
        this.getView().close();
    }

    /**
     * 背景框默认样式
     */
    private Map<String, Object> inActiveCustomMap(String key) {
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles", "");
        return ctl;
    }

    /**
     * 背景框高亮样式
     */
    private Map<String, Object> activeCustomMap(String key) {
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJvcmRlci1sZWZ0OjNweCBzb2xpZCAndGhlbWVDb2xvcicgIWltcG9ydGFudDtcbiAgICAgIGJhY2tncm91bmQtY29sb3I6IHdoaXRlICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItcmlnaHQ6MHB4ICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItYm90dG9tOjFweCBzb2xpZCAjZDlkOWQ5ICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItdG9wOjFweCBzb2xpZCAjZDlkOWQ5ICFpbXBvcnRhbnQ7XG59In0=");
        return ctl;
    }

    /**
     * Style applied to the caption label of the clicked box.
     */
    private Map<String, Object> bolderCustomMap(String key) {
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgZm9udC13ZWlnaHQ6ODAwO1xufSJ9");
        return ctl;
    }

    /**
     * Separate highlight style used only for the add box, chosen in changeLeftStyle.
     */
    private Map<String, Object> addLabelActiveCustomMap(String key) {
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgXHRib3JkZXItbGVmdDozcHggc29saWQgJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG5cdGJhY2tncm91bmQtY29sb3I6IHdoaXRlICFpbXBvcnRhbnQ7XG4gIFx0Ym9yZGVyLXJpZ2h0OjBweCAhaW1wb3J0YW50O1xuICAgIGJvcmRlci1ib3R0b206MXB4IHNvbGlkICNkOWQ5ZDkgIWltcG9ydGFudDtcbn0ifQ==");
        return ctl;
    }

    /**
     * 全选
     */
    private void selectAllRows(String billKey) {
        BillList billList = (BillList) this.getControl(billKey);
        int rowCount = billList.queryBillDataCount();
        int[] indexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexs[i] = i;
        }
        billList.selectRows(indexs);
        logger.info("{} datacount {}", billKey, rowCount);
    }

    /**
     * 构造懒加载过滤条件
     */
    private QFilter getQueryFilters(Boolean isAdd) {
        HSASCalListFilterParser parser = new HSASCalListFilterParser();

        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues = filterContainer.getCachedFilterValues().createMapFilterValues();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>(10);
        // A missing "fastfilter" entry leaves the empty list, which goes to the parser as it is.
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
        }
        QFilter[] fFilter = parser.parseFastFilterUseAnd(fastFilter);

        if (fFilter != null) {
            // Each parsed filter's text has its field names rewritten to salary-file paths and is
            // reparsed, then ANDed onto the running single-element array. For example, "filenumber
            // = 'X'" becomes "number = 'X'". The combined filter ends up in addFilters[0].
            if(isAdd) {
                QFilter[] addFilters = new QFilter[0];
                for (QFilter qf : fFilter) {
                    String qfString = qf.toString().replaceAll("filenumber", "number")
                            .replaceAll("name", "employee.person.name")
                            .replaceAll("empnumber", "employee.empnumber");
                    QFilter qFilter = QFilter.of(qfString);
                    qFilter = margeFilter(qFilter, addFilters);
                    addFilters = new QFilter[]{qFilter};
                }
                return addFilters[0];
            }else {
                // The non-add form ANDs all parsed fast filters onto a condition that restricts
                // caltask.id to the current task.
                QFilter filter = new QFilter("caltask.id", "=", calTaskId);
                filter = margeFilter(filter, fFilter);
                QFilter[] filters = {filter};
                return filters[0];
            }
        } else {
            return null;
        }
    }

    /**
     * 多个QFilter拼装为一个Qfilter
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        if (filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }

    /**
     * 导出
     */
    private void doExport(int addSelectRowSize, int updateSelectRowSize, int delSelectRowSize, BillList addBill, BillList updateBill, BillList delBill) {
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        if (addSelectRowSize > 0) {
            SXSSFSheet sheet = wb.createSheet(addPerson);
            writerHeader(sheet, wb);
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(addBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            DynamicObject[] dynamicObjects = helper.query("org.name,payrollgroup.name,modifytime,modifier.name," +
                    "bsled,datastatus,createtime,creator.name," +
                    "managingscope.managingscope.name,startpaydate,empgroup.name,adminorg.name," +
                    "depcytype.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,"+
                    "employee.empnumber,status,bsed,salarycalcstyle.name", new QFilter[]{idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects);
        }
        if (updateSelectRowSize > 0) {
            SXSSFSheet sheet = wb.createSheet(updatePerson);
            writerHeader(sheet, wb);
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(updateBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            DynamicObject[] dynamicObjects = helper.query("org.name,payrollgroup.name,modifytime,modifier.name," +
                    "bsled,datastatus,createtime,creator.name," +
                    "managingscope.managingscope.name,startpaydate,empgroup.name,adminorg.name," +
                    "depcytype.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,"+
                    "employee.empnumber,status,bsed,salarycalcstyle.name", new QFilter[]{idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects);
        }
        if (delSelectRowSize > 0) {
            SXSSFSheet sheet = wb.createSheet(delPerson);
            writerHeader(sheet, wb);
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(delBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            DynamicObject[] dynamicObjects = helper.query("org.name,payrollgroup.name,modifytime,modifier.name," +
                    "bsled,datastatus,createtime,creator.name," +
                    "managingscope.managingscope.name,startpaydate,empgroup.name,adminorg.name," +
                    "depcytype.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,"+
                    "employee.empnumber,status,bsed,salarycalcstyle.name", new QFilter[]{idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects);
        }

        // If writing fails, the error is logged and exportUrl stays null, so no download and no
        // operation log follow. The workbook is closed in every case.
        String exportUrl = null;
        try {
            exportUrl = writeFile(wb);
        } catch (IOException e) {
            logger.error("calperson refreshlist export error", e);
        } finally {
            try {
                wb.close();
            } catch (IOException e) {
                logger.error("calperson refreshlist export wb close error", e);
            }
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        if (exportUrl != null) {
            // The download action goes to the client through the view proxy. The operation log is
            // recorded against the parent view.
            clientViewProxy.addAction("download", exportUrl);
            String opName = ResManager.loadKDString("引出", "CalRefreshListPlugin_17", SWC_HSAS_FORMPLUGIN, new Object[0]);
            String msg = ResManager.loadKDString("引出更新内容成功", "CalRefreshListPlugin_18", SWC_HSAS_FORMPLUGIN, new Object[0]);
            SWCLogServiceHelper.addLog(this.getView().getParentView(), opName, msg);
        }
    }

    /**
     * 写入表头并设置样式
     */
    private void writerHeader(SXSSFSheet sheet, SXSSFWorkbook wb) {
        ListGridView listGridView = this.getControl(ADD_LIST_GRID_VIEW_AP);
        List<Control> items = listGridView.getItems();
        CellStyle cellStyle = getHeadColumnStyle(wb);
        SXSSFRow headRow = getRow(sheet, 0);
        int i = 0;
        for (Control control : items) {
            ListColumn listColumn = (ListColumn) control;
            if (SWCStringUtils.equals(listColumn.getListFieldKey(), "fseq")) {
                continue;
            }
            createCell(headRow, i, cellStyle).setCellValue(listColumn.getCaption().getLocaleValue());
            sheet.setColumnWidth(i, sheet.getColumnWidth(i) * 4);
            i = i + 1;
        }
    }

    /**
     * 写入表内容并设置样式
     */
    private void writerContent(SXSSFSheet sheet, CellStyle style, DynamicObject[] dynamicObjects) {
        style.setWrapText(false);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dy = dynamicObjects[i];

            SXSSFRow contentRow = getRow(sheet, i + 1);

            List<String> columnFields = salaryFileColumnFields;
            for (int j = 0; j < columnFields.size(); j++) {
                String fieldKey = columnFields.get(j);
                String content = "";
                DynamicObjectType dataType = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
                // Combo fields are shown by their localized item name. The stored value is matched
                // against the combo items of the hsas_salaryfile property, and "payStatus" is
                // compared ignoring case, so it matches paystatus. With no match the cell stays
                // "".
                if (SWCStringUtils.equals(fieldKey, "status") || SWCStringUtils.equals(fieldKey, "datastatus")
                        || SWCStringUtils.equalsIgnoreCase(fieldKey, "payStatus")) {
                    ComboProp comboProp = (ComboProp) dataType.getProperties().get(fieldKey);
                    List<ValueMapItem> comboItems = comboProp.getComboItems();
                    for (ValueMapItem item : comboItems) {
                        if (item.getValue().equals(dy.getString(fieldKey))) {
                            content = item.getName().getLocaleValue();
                        }
                    }
                } else if (SWCStringUtils.equals(fieldKey, "bsed") || SWCStringUtils.equals(fieldKey, "bsled")) {
                    Date date = dy.getDate(fieldKey);
                    if (date != null) {
                        content = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
                    }
                } else if(SWCStringUtils.equals(fieldKey,"startpaydate")){
                    Date date = dy.getDate(fieldKey);
                    if (date != null) {
                        content = SWCDateTimeUtils.format(date, "yyyy-MM");
                    }
                }else {
                    // All other fields, including the dotted reference paths, are written as their
                    // string value.
                    content = dy.getString(fieldKey);
                }
                createCell(contentRow, j, style).setCellValue(content);
            }
        }
    }

    /**
     * Creates the cell at the given column and applies the shared style in one step.
     */
    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Returns the existing row when one is present, so repeated writes to a row index reuse it
     * instead of replacing it.
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * Builds one sheet from the hsas_calperson records selected in the given list, using the same
     * header and content writers as doExport.
     */
    private void makeSheet(SXSSFWorkbook wb, CellStyle style, BillList billList, String sheetName) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        writerHeader(sheet, wb);
        List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(billList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
        DynamicObject[] dynamicObjects = helper.query("filenumber,name,empnumber,salaryfilev.bsed,salaryfilev.salarycalcstyle.name", new QFilter[]{idFilter});
        writerContent(sheet, style, dynamicObjects);
    }

    /**
     * Writes the workbook into memory and hands the bytes to the temp file cache, which returns
     * the download URL. The file name combines the task name from the parent page cache with the
     * month and day as MMdd; for example, 5 March gives "0305". Both streams are closed in
     * finally.
     */
    private String writeFile(SXSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String calTaskName = (String) this.getView().getParentView().getPageCache().get("calTaskName");
            LocalDate now = LocalDate.now();
            String date = String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
            String fileName = MessageFormat.format(ResManager.loadKDString("核算名单更新内容引出_{0}_{1}", "CalRefreshListPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]), calTaskName, date) + EXCEL_SUFFIX;
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
     * 导出excel 头单元格样式
     *
     * @param wb 导出excel的workbook
     * @return 头单元格样式
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // 设置标题样式
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setWrapText(false);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);

        // 设置单元格颜色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

    /**
     * @param apKey 当前点击的ap
     */
    private void changeLeftStyle(String apKey, String labelKey, String tabKey) {
        // 先把所有的背景框样式恢复
        getView().updateControlMetadata(TO_ADD_AP, inActiveCustomMap(TO_ADD_AP));
        getView().updateControlMetadata(TO_UPDATE_AP, inActiveCustomMap(TO_UPDATE_AP));
        getView().updateControlMetadata(TO_DEL_AP, inActiveCustomMap(TO_DEL_AP));
        if (SWCStringUtils.equals(apKey, TO_ADD_AP)) {
            getView().updateControlMetadata(apKey, addLabelActiveCustomMap(apKey));
        } else {
            getView().updateControlMetadata(apKey, activeCustomMap(apKey));
        }

        // 然后把Label的名字恢复到不加粗状态
        getView().updateControlMetadata(TO_ADD_LABEL, inActiveCustomMap(TO_ADD_LABEL));
        getView().updateControlMetadata(TO_UPDATE_LABEL, inActiveCustomMap(TO_UPDATE_LABEL));
        getView().updateControlMetadata(TO_DEL_LABEL, inActiveCustomMap(TO_DEL_LABEL));
        // 改变当前点击的Label样式为Bolder
        getView().updateControlMetadata(labelKey, bolderCustomMap(labelKey));

        // 然后切换tab处的单据，保证左侧功能区与右侧tab类别一致
        Tab tab = (Tab) this.getControl(TAB);
        tab.activeTab(tabKey);
    }
}
