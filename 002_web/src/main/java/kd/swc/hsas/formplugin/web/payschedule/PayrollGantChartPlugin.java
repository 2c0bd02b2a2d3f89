/*
 * Drives a payroll Gantt chart page. A tree on the left holds organisation, payroll group and
 * payroll scene nodes, and a custom chart control shows the enabled, approved pay schedules of the
 * chosen scene. The tree is built once when new data is created and stored through
 * PayScheduleHelper's cache. Binding, node clicks, search and date changes all re-read that cached
 * list and walk its organisation, group and scene levels. Each of these paths ends in
 * sentDataToGant, which queries schedules and template successor links, groups schedules by
 * calculation period and pushes one data map to the chart. The page cache carries search progress
 * between Enter presses, plus a mark that stops programmatic date resets from being validated
 * again.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 计算甘特图插件
 */
public class PayrollGantChartPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    // region 资源标识，含前端甘特图画布需要的参数key

    // 控件
    private static final String KEY_GANTCHART = "gantchart";
    /**
     * Keys of the map that sentDataToGant hands to the chart control; per the region comment above
     * they are the parameter names the chart canvas reads, so the strings must stay in step with
     * it.
     */
    private static final String PARAMS_FIRST_DATE = "firstDate";
    private static final String PARAMS_CONTAIN_ACT_DATE_NUM = "containActDateNum";
    private static final String PARAMS_PAYROLLSCENE_NAME_ONE = "calRuleNameOne";
    private static final String PARAMS_PAYSCH_LIST_MAP = "paySchedule";
    private static final String PARAMS_INPUT_FIRST_DATE = "inputFirstDate";
    private static final String PARAMS_INPUT_LAST_DATE = "inputLastDate";
    /**
     * Set to "1" when real schedule data is sent and "0" when the chart is cleared.
     */
    private static final String PARAMS_MARKCODE = "markCode";
    /**
     * Sent as a string: the largest number of distinct actions in any template used by the shown
     * schedules, or "0" when clearing.
     */
    private static final String PARAMS_MAX_NODE_NUM = "maxNodeNum";

    // 界面标识
    private static final String KEY_TREE_VIEW = "treeview";
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_START_DATE = "daterangefield_startdate";
    private static final String KEY_END_DATE = "daterangefield_enddate";
    /**
     * Page cache mark holding "true" only around programmatic setValue calls on the date fields,
     * so the change events they raise return early in startOrEndDateChange.
     */
    private static final String PAGE_CACHE_DATE_CHANGE_MARK = "page_cache_date_change_mark";

    private Log logger = LogFactory.getLog(PayrollGantChartPlugin.class);

    // endregion
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the tree and the node cache that beforeBindData, treeNodeClick, search and
        // startOrEndDateChange all read back.
        initTreeNode();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 处理日期点击事件
        Date startDate = this.getModel().getDataEntity().getDate(KEY_START_DATE);
        Date endDate = this.getModel().getDataEntity().getDate(KEY_END_DATE);
        switch (name) {
            case KEY_START_DATE:
                // 处理起始日期控件值更新
                startOrEndDateChange(startDate, endDate, true, e);
                break;
            case KEY_END_DATE:
                // 处理结束日期控件值更新
                startOrEndDateChange(startDate, endDate, false, e);
                break;
            default:
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Default range runs from the first day of this month to the last day of next month; on
        // the 15th of March it becomes 1 March to 30 April.
        getModel().setValue(KEY_START_DATE, getFirstDayInMonth(new Date()));
        Date date = SWCDateTimeUtils.addMonth(new Date(), 1);
        getModel().setValue(KEY_END_DATE, getLastDayInMonth(date));

        List<TreeNode> orgNodes = PayScheduleHelper.getTreeNodeInCache();
        TreeNode payrollSceneNode = null;
        // The search stops at the first organisation that has a scene: the first scene found wins.
        for (TreeNode orgNode : orgNodes) {
            List<TreeNode> payrollGrpNodes = orgNode.getChildren();
            for (TreeNode payrollGrpNode : payrollGrpNodes) {
                List<TreeNode> payrollSceneNodes = payrollGrpNode.getChildren();
                if (payrollSceneNodes != null && !payrollSceneNodes.isEmpty()) {
                    payrollSceneNode = payrollSceneNodes.get(0);
                    break;
                }
            }
            if (payrollSceneNode != null) {
                break;
            }
        }

        // The view is moved to the first scene found and its chart data is sent directly from
        // here.
        if (payrollSceneNode != null) {
            TreeView treeView = getView().getControl(KEY_TREE_VIEW);
            treeView.treeNodeClick(payrollSceneNode.getParentid(), payrollSceneNode.getId());
            treeView.showNode(payrollSceneNode.getParentid());
            treeView.focusNode(payrollSceneNode);
            sentDataToGant(payrollSceneNode, true);
        } else {
            // With no scene under any organisation, an empty node with isEffectData false sends a
            // cleared chart carrying only the date range.
            sentDataToGant(new TreeNode(), false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners must be registered for search and treeNodeClick of this plugin to be
        // called.
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
        TreeView treeView = getView().getControl(KEY_TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object parentNodeId = evt.getParentNodeId();
        Object nodeId = evt.getNodeId();
        // 如果是算薪场景被点击
        if (!SWCObjectUtils.isEmpty(parentNodeId)) {
            List<TreeNode> orgNodes = PayScheduleHelper.getTreeNodeInCache();
            TreeNode treeNode = null;
            for (TreeNode orgNode : orgNodes) {
                List<TreeNode> payrollGrpNodes = orgNode.getChildren();
                for (TreeNode payrollGrpNode : payrollGrpNodes) {
                    if (parentNodeId.equals(payrollGrpNode.getId())) {
                        List<TreeNode> payrollSceneNodes = payrollGrpNode.getChildren();
                        for (TreeNode payrollSceneNode : payrollSceneNodes) {
                            if (SWCObjectUtils.equals(nodeId, payrollSceneNode.getId())) {
                                treeNode = payrollSceneNode;
                                break;
                            }
                        }
                    }
                }
            }
            if (treeNode != null) {
                sentDataToGant(treeNode, true);
            } else {
                sentDataToGant(new TreeNode(), false);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);

        // A fresh root gets every cached node as a flat child list, so the text search over it
        // covers organisations, groups and scenes alike.
        TreeNode rootNode = this.getRootNode();
        IPageCache pageCache = this.getView().getService(IPageCache.class);

        List<TreeNode> orgNodes = PayScheduleHelper.getTreeNodeInCache();
        List<TreeNode> allTreeNodes = new LinkedList<>();
        this.getAllTreeNodes(orgNodes, allTreeNodes);
        rootNode.addChildren(allTreeNodes);

        // Search state is kept per page: the full match list, the list used for stepping, the last
        // text and the index of the next hit to show.
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);

        // The new text is stored before the comparison below, so the next call compares against
        // this one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;

        // A fresh search runs when the text differs from the previous search or no match list is
        // cached yet, as on the first search of the page; the step index restarts at 0.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isEmpty(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 1);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // Same text as last time with matches cached: the stored stepping list is reused,
            // falling back to the match list when it is blank.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            // 如果第一次搜索，则搜索结果为 matchNodesCache 的全部内容
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else if (!SWCStringUtils.isEmpty(searchNodesCache)) {
                // 如果第二次以上搜索，则搜索结果为 searchNodesCache
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            } else {
                treeNodes = new ArrayList<>(10);
            }
        }

        // 搜索结果为空时，重新搜索并初始化搜索结果缓存
        if (treeNodes.isEmpty()) {
            // One more fresh search; if it is still empty the caches hold an empty list and a
            // not-found tip is shown.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 1);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项", "PayrollGantChartPlugin_0",
                "swc-hsas-formplugin", new Object[0]));
        } else {
            // The cached index points at the next hit. With three hits, successive Enter presses
            // show hits 0, 1 and 2 while the index becomes 1, 2, 3. The fourth press finds 3 is
            // not below 3, shows the finished tip and resets to 0, so the fifth press starts over
            // at the first hit.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("已完成搜索", "PayrollGantChartPlugin_1", "swc-hsas-formplugin"));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // Reached only when no index is cached; the first hit is shown and index 0 is
                // stored.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The stepping list is written back so the next Enter with the same text reads it from
            // the cache.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 获取树的根节点
     * 
     * @return 根节点
     */
    private TreeNode getRootNode() {
        // Fixed id and empty parent id; the empty parent id is what makes treeNodeClick ignore
        // clicks on this root.
        TreeNode root = new TreeNode();
        root.setId("payrollhome_gantt_root_node_id");
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "PayrollGantChartPlugin_6", "swc-hsas-formplugin"));
        root.setIsOpened(true);
        root.setChildren(new ArrayList<>());

        return root;
    }

    // region 算薪看板（甘特图版），页面初始化
    /**
     * 排班Map按计算时期分类进行分组
     */
    private LinkedHashMap<String, List<Map<String, Object>>> groupListByCalPeriod(List<Map<String, Object>> paySchLists,
        Map<String, Map<String, List<String>>> paySchTplIdEntryNextMap) {
        // A LinkedHashMap keeps periods in the order first met. Schedules arrive sorted by start
        // and then end date, so periods follow their earliest schedule and each list keeps that
        // order.
        LinkedHashMap<String, List<Map<String, Object>>> map = new LinkedHashMap<>(16);
        // 遍历排班列表
        for (Map<String, Object> paySchMap : paySchLists) {
            String calPeriodId = MapUtils.getString(paySchMap, "calperiod");
            String paySchTplId = MapUtils.getString(paySchMap, "payschtpl");
            // Each schedule map gets its action's successor ids from its template. The key is
            // absent when the template is not in the map and null when the action has no entry.
            // This happens before the period check, so skipped schedules are changed too.
            Map<String, List<String>> payBizActNextMap = paySchTplIdEntryNextMap.get(paySchTplId);
            if (payBizActNextMap != null) {
                List<String> nextPayBizActs = payBizActNextMap.get(MapUtils.getString(paySchMap, "paybizaction"));
                paySchMap.put("nextpaybizactions", nextPayBizActs);
            }

            // 如果计算时期为空则跳过
            if (calPeriodId == null) {
                logger.error("Error data in payScheduleList: paySchedule's calperiod is null !");
                continue;
            }
            // 如果不为空
            if (map.get(calPeriodId) != null) {
                List<Map<String, Object>> subList = map.get(calPeriodId);
                subList.add(paySchMap);
            } else {
                List<Map<String, Object>> subList = new ArrayList<>(10);
                subList.add(paySchMap);
                map.put(calPeriodId, subList);
            }
        }
        return map;
    }

    /**
     * 获得所有的node
     */
    private void getAllTreeNodes(List<TreeNode> treeNodes, List<TreeNode> allTreeNodes) {
        // Depth-first and parent first: an organisation A with group G holding scenes S1 and S2
        // yields A, G, S1, S2. Each node keeps its own children list.
        for (TreeNode treeNode : treeNodes) {
            allTreeNodes.add(treeNode);
            if (null != treeNode.getChildren()) {
                getAllTreeNodes(treeNode.getChildren(), allTreeNodes);
            }
        }
    }

    // 初始化树
    private void initTreeNode() {
        TreeView treeView = getView().getControl(KEY_TREE_VIEW);
        // Single selection, so only one scene drives the chart at a time.
        treeView.setMulti(false);
        // 获取所有树节点
        List<TreeNode> treeNodes = PayScheduleHelper.queryAndBuildTreeNode();
        TreeNode rootNode = this.getRootNode();
        // The root wraps the organisation nodes only for display. The cache receives the
        // organisation list without the root, which is why every handler starts walking at the
        // organisation level.
        rootNode.addChildren(treeNodes);
        treeView.addNode(rootNode);
        PayScheduleHelper.putTreeNodeInCache(treeNodes);
    }

    /**
     * 获取两个日期之间总天数（含首尾两天，绝对天数，与自然日无关）
     */
    private int getDayCount(Date firstDate, Date lastDate) {
        // Both dates are cut to the start of their day, the millisecond gap is divided by a day's
        // 86400000 ms, and 1 is added to count both ends. For example, the 1st to the 3rd of a
        // month gives 2 + 1 = 3.
        Date startDate = SWCDateTimeUtils.getDayDate(firstDate);
        Date endDate = SWCDateTimeUtils.getDayDate(lastDate);
        long times = endDate.getTime() - startDate.getTime();
        return Integer.parseInt(Long.toString(times / 86400000L)) + 1;
    }

    /**
     * 向gant传递数据
     */
    private void sentDataToGant(TreeNode payrollSceneNode, boolean isEffectData) {
        Map<String, Object> data = new HashMap<>(16);
        if (isEffectData) {
            data.put(PARAMS_PAYROLLSCENE_NAME_ONE, payrollSceneNode.getText());
            String id = payrollSceneNode.getId();
            // A scene node id is three numbers joined by "&": organisation, payroll group and
            // scene id, in the order queryPaySchedules takes them.
            String[] splitStrs = id.split("&");
            assert splitStrs.length == 3;
            DynamicObjectCollection paySchDys = queryPaySchedules(Long.parseLong(splitStrs[0]),
                Long.parseLong(splitStrs[1]), Long.parseLong(splitStrs[2]));

            // 如果没有审核通过的排班，清空甘特图后返回
            if (paySchDys == null || paySchDys.size() == 0) {
                sentDataToGant(payrollSceneNode, false);
                return;
            }

            // 将排班信息处理成Map
            List<Map<String, Object>> paySchLists = new ArrayList<>(paySchDys.size());
            Date firstDate = null;
            Date lastDate = null;
            Set<Long> paySchTplIds = new HashSet<>(16);
            for (DynamicObject paySchDy : paySchDys) {
                // Schedule fields are sent as strings; ids use the same string form as the
                // template map keys, so they can be looked up there.
                Map<String, Object> paySchMap = new HashMap<>(3);
                paySchMap.put("name", paySchDy.getString("name"));
                paySchMap.put("startdate", paySchDy.getString("startdate"));
                paySchMap.put("enddate", paySchDy.getString("enddate"));
                paySchMap.put("schedulestatus", paySchDy.getString("schedulestatus"));
                paySchMap.put("calperiod", paySchDy.getString("calperiod.id"));
                paySchMap.put("paybizaction", paySchDy.getString("paybizaction.id"));
                paySchMap.put("payschtpl", paySchDy.getString("payschtpl.id"));
                // Template ids are also kept as longs for the single "in" query in queryPaySchTpl.
                paySchTplIds.add(paySchDy.getLong("payschtpl.id"));

                paySchLists.add(paySchMap);
                Date startDate = paySchDy.getDate("startdate");
                Date endDate = paySchDy.getDate("enddate");
                // Tracks the earliest start and the latest end over all schedules. For schedules
                // 1–31 Jan, 15 Jan–10 Feb and 20–25 Jan, the span is 1 Jan to 10 Feb.
                if (firstDate == null || lastDate == null) {
                    firstDate = startDate;
                    lastDate = endDate;
                } else {
                    if (firstDate.after(startDate)) {
                        firstDate = startDate;
                    }
                    if (lastDate.before(endDate)) {
                        lastDate = endDate;
                    }
                }
            }
            Map<String, Map<String, List<String>>> paySchTplIdEntryNextMap = queryPaySchTpl(paySchTplIds);
            // 取最大的作业数
            int maxTotalNum = getMaxTotalNum(paySchTplIdEntryNextMap);

            // 将排班列表按照计算时期分组
            LinkedHashMap<String, List<Map<String, Object>>> paySchListMap =
                groupListByCalPeriod(paySchLists, paySchTplIdEntryNextMap);

            data.put(PARAMS_PAYSCH_LIST_MAP, paySchListMap);

            // The day count covers the schedules' span, not the form's range; for 1 Jan to 10 Feb
            // it is 41.
            int dayCount = getDayCount(firstDate, lastDate);
            data.put(PARAMS_FIRST_DATE, firstDate);
            data.put(PARAMS_CONTAIN_ACT_DATE_NUM, dayCount);
            data.put(PARAMS_MARKCODE, "1");
            data.put(PARAMS_MAX_NODE_NUM, String.valueOf(maxTotalNum));
        } else {
            data.put(PARAMS_MARKCODE, "0");
            data.put(PARAMS_MAX_NODE_NUM, "0");
        }
        // 把初始化日期放入参数
        Date inputFirstDate = getModel().getDataEntity().getDate(KEY_START_DATE);
        Date inputLastDate = getModel().getDataEntity().getDate(KEY_END_DATE);
        data.put(PARAMS_INPUT_FIRST_DATE, inputFirstDate);
        data.put(PARAMS_INPUT_LAST_DATE, inputLastDate);
        // setData hands the whole map to the chart control in one call.
        CustomControl customControl = (CustomControl)getView().getControl(KEY_GANTCHART);
        customControl.setData(data);
    }

    /**
     * 查询算薪场景下已启用且审核通过的排班
     */
    private DynamicObjectCollection queryPaySchedules(long orgId, long payrollGrpId, long payrollSceneId) {
        SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
        String selProps = "name,startdate,enddate,schedulestatus,calperiod.id,paybizaction.id,payschtpl.id";
        // Only enabled schedules ("1") with status "C" under the given organisation, group and
        // scene are read. The sort order fixes the order of periods and of schedules within them
        // in groupListByCalPeriod.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and("org", "=", orgId);
        qFilter.and("payrollgrp", "=", payrollGrpId);
        qFilter.and("payrollscene", "=", payrollSceneId);

        return paySchHelper.queryOriginalCollection(selProps, qFilter.toArray(), "startdate asc,enddate asc");
    }

    private Map<String, List<String>> getEntryNextMap(DynamicObjectCollection dyColl) {
        // Turns predecessor links into successor links. For each entry's action X, it collects the
        // actions of every entry whose prepaybizaction values include X. With A (no predecessor),
        // B (after A) and C (after A and B), the result is A:[B,C], B:[C], C:[]. The break adds
        // each entry at most once per X. Keys are action ids as strings, so the map size is the
        // number of distinct actions.
        Map<String, List<String>> entryNextMap = new HashMap<>(dyColl.size());
        // 遍历每条作业
        for (DynamicObject dyObj : dyColl) {
            List<String> nextPayTasks = new ArrayList<>(10);
            long payTaskId = dyObj.getLong("paybizaction.id");
            for (DynamicObject dyObj2 : dyColl) {
                DynamicObjectCollection mulBaseData = dyObj2.getDynamicObjectCollection("prepaybizaction");
                for (DynamicObject prepaybizaction : mulBaseData) {
                    if (prepaybizaction.getLong("fbasedataid_id") == payTaskId) {
                        nextPayTasks.add(dyObj2.getString("paybizaction.id"));
                        break;
                    }
                }
            }
            // 当前作业的下一步作业
            entryNextMap.put(String.valueOf(payTaskId), nextPayTasks);
        }
        return entryNextMap;
    }

    /**
     * 获取算薪计划模板中作业的衔接关系 返回类型：Map<模板ID，Map<作业ID，List<后续作业ID>>>
     */
    private Map<String, Map<String, List<String>>> queryPaySchTpl(Set<Long> paySchTplIds) {
        SWCDataServiceHelper paySchTplHelper = new SWCDataServiceHelper("hsas_payscheduletpl");
        String selProps = "id,entryentity,paybizaction.id,prepaybizaction";
        // All templates are loaded in one query. Results are keyed by the template id string,
        // matching the payschtpl values in the schedule maps.
        QFilter qFilter = new QFilter("id", "in", paySchTplIds);
        DynamicObject[] paySchTplDys = paySchTplHelper.query(selProps, qFilter.toArray());

        Map<String, Map<String, List<String>>> paySchTplIdEntryMap = new HashMap<>(16);
        // 遍历每个算薪计划模板
        for (DynamicObject paySchTplcDy : paySchTplDys) {
            DynamicObjectCollection payBizProcEntry = paySchTplcDy.getDynamicObjectCollection("entryentity");
            Map<String, List<String>> entryNextMap = getEntryNextMap(payBizProcEntry);
            paySchTplIdEntryMap.put(paySchTplcDy.getString("id"), entryNextMap);
        }
        return paySchTplIdEntryMap;
    }

    /**
     * 获取当前月的第一天的零点
     */
    private Date getFirstDayInMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Day is set to 1 and the time cut to midnight: 17 May at 14:30 becomes 1 May at 00:00.
        calendar.set(Calendar.DATE, 1);
        return SWCDateTimeUtils.getDayDate(calendar.getTime());
    }

    /**
     * 获取当前月的下一个月的第一天的零点减一天
     */
    private Date getLastDayInMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding a month and then setting the day to 0 rolls back to the last day of the original
        // month. For 31 Jan, the add clamps to the end of February, and day 0 gives 31 Jan; the
        // time is then cut to midnight.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 0);
        return SWCDateTimeUtils.getDayDate(calendar.getTime());
    }

    // endregion

    /**
     * 处理起始月与截止月改变事件
     * 
     * @param startDate 起始月
     * @param endDate 截止月
     * @param isStartDateChange 是否为起始月改变
     * @param e 属性改变事件参数
     */
    private void startOrEndDateChange(Date startDate, Date endDate, boolean isStartDateChange, PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change row is read; it holds the changed field's previous value, used to
        // undo rejected edits.
        Object oldValue = changeSet[0].getOldValue();

        // 通过设值，引发的事件，不做任何处理
        if (SWCObjectUtils.equals(this.getView().getPageCache().get(PAGE_CACHE_DATE_CHANGE_MARK), "true")) {
            this.getView().getPageCache().remove(PAGE_CACHE_DATE_CHANGE_MARK);
            return;
        }

        // 如果第一次设值（oldValue = undefined）不做任何处理
        if (oldValue == null) {
            return;
        }
        // Clearing either field puts its previous value back under the mark and reports the error.
        if (startDate == null) {
            this.getView().getPageCache().put(PAGE_CACHE_DATE_CHANGE_MARK, "true");
            this.getModel().setValue(KEY_START_DATE, oldValue);
            this.getView().showErrorNotification(
                ResManager.loadKDString("起始月不能为空", "PayrollGantChartPlugin_4", "swc-hsas-formplugin"));
            this.getView().getPageCache().remove(PAGE_CACHE_DATE_CHANGE_MARK);
            return;
        }
        if (endDate == null) {
            this.getView().getPageCache().put(PAGE_CACHE_DATE_CHANGE_MARK, "true");
            this.getModel().setValue(KEY_END_DATE, oldValue);
            this.getView().showErrorNotification(
                ResManager.loadKDString("截止月不能为空", "PayrollGantChartPlugin_5", "swc-hsas-formplugin"));
            this.getView().getPageCache().remove(PAGE_CACHE_DATE_CHANGE_MARK);
            return;
        }

        // 若截止月早于起始月
        if (endDate.before(startDate)) {
            // 加缓存，避免异常递归
            this.getView().getPageCache().put(PAGE_CACHE_DATE_CHANGE_MARK, "true");
            // 若起始月设置时间晚截止月
            if (isStartDateChange) {
                this.getModel().setValue(KEY_START_DATE, oldValue);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("起始月不能晚于截止月", "PayrollGantChartPlugin_2", "swc-hsas-formplugin"));
            } else {
                this.getModel().setValue(KEY_END_DATE, oldValue);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("截止月不能早于起始月", "PayrollGantChartPlugin_3", "swc-hsas-formplugin"));
            }
            this.getView().getPageCache().remove(PAGE_CACHE_DATE_CHANGE_MARK);
            return;
        }

        // 没有异常进行后续操作，加缓存，避免异常递归
        this.getView().getPageCache().put(PAGE_CACHE_DATE_CHANGE_MARK, "true");
        // The accepted date is snapped to a month boundary, the start to the first day and the end
        // to the last day, and written back under the mark; picking 17 May as the end gives 31
        // May.
        if (isStartDateChange) {
            startDate = getFirstDayInMonth(startDate);
            this.getModel().setValue(KEY_START_DATE, startDate);
        } else {
            endDate = getLastDayInMonth(endDate);
            this.getModel().setValue(KEY_END_DATE, endDate);
        }
        this.getView().getPageCache().remove(PAGE_CACHE_DATE_CHANGE_MARK);

        // 若设置时间与单独设置时间相差日期超过两年（761天）
        long twoYearMill = 65750400000L;
        if (endDate.getTime() - startDate.getTime() > twoYearMill) {
            // 加缓存，避免异常递归
            this.getView().getPageCache().put(PAGE_CACHE_DATE_CHANGE_MARK, "true");
            if (isStartDateChange) {
                this.getModel().setValue(KEY_START_DATE, oldValue);
            } else {
                this.getModel().setValue(KEY_END_DATE, oldValue);
            }
            this.getView().showErrorNotification(
                ResManager.loadKDString("最多可选择的范围是24个月", "PayrollGantChartPlugin_7", "swc-hsas-formplugin"));
            this.getView().getPageCache().remove(PAGE_CACHE_DATE_CHANGE_MARK);
            return;
        }

        // 找到当前选择的算薪场景
        TreeView treeView = getView().getControl(KEY_TREE_VIEW);
        // The focused node is looked up at scene level only; an organisation, group, root or no
        // focus clears the chart instead.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        List<TreeNode> orgNodes = PayScheduleHelper.getTreeNodeInCache();
        TreeNode calRuleNode = null;
        for (TreeNode orgNode : orgNodes) {
            List<TreeNode> payrollGrpNodes = orgNode.getChildren();
            for (TreeNode payrollGrpNode : payrollGrpNodes) {
                List<TreeNode> calRuleNodes = payrollGrpNode.getChildren();
                for (TreeNode treeNode : calRuleNodes) {
                    if (SWCObjectUtils.equals(focusNodeId, treeNode.getId())) {
                        calRuleNode = treeNode;
                        break;
                    }
                }
            }
        }
        if (calRuleNode != null) {
            // Every accepted date change re-sends the chart data, so the chart receives the new
            // range with the scene's schedules.
            sentDataToGant(calRuleNode, true);
        } else {
            sentDataToGant(new TreeNode(), false);
        }
    }

    /**
     * 获取所有算薪计划模板中作业个数的最大值
     */
    private int getMaxTotalNum(Map<String, Map<String, List<String>>> payBizProcEntryNextMap) {
        // Returns the largest successor-map size, which is the distinct action count of the
        // biggest template, or 0 for an empty map; templates with 4 and 6 actions give 6.
        int maxNum = 0;
        for (Map.Entry<String, Map<String, List<String>>> entry : payBizProcEntryNextMap.entrySet()) {
            int size = entry.getValue().size();
            maxNum = maxNum < size ? size : maxNum;
        }
        return maxNum;
    }

}
