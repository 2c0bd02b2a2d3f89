/*
 * Backs a list of imported temporary rows for one import task, with one extra column for each
 * template header on both the grid and the entity type. The header list comes from
 * getColumnHeadList, which uses the migrationtplId and importTaskId custom params. getEntityType
 * clones the hsas_temporarydata type and adds matching properties, createBillList builds the
 * custom list control from that type, and beforeCreateListColumns appends the grid columns.
 * ImportItemDataResultImpl then fills each page's rows from their item entries. beforeBindData
 * shows, hides, enables or disables toolbar buttons by tab and task status, and a verifyRecordId
 * passed in at open time narrows the list once through setFilter.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

import org.apache.commons.collections.CollectionUtils;

public class ImportTaskGuideViewBillList extends SWCCoreBaseBillList {

    private final static Log logger = LogFactory.getLog(ImportTaskGuideViewBillList.class);
    /**
     * Key of the list control that onGetControl replaces with the custom billList.
     */
    private final static String KEY_BILL_LIST_AP = "billlistap";

    /**
     * Button keys that beforeBindData hides and then shows for each tab; viewverifyreport is
     * hidden on dataimport and shown on the other two tabs.
     */
    private static final String[] DATAIMPORT_HIDE = new String[]{"datapredeal", "check", "tblaudit", "tblwritein","viewverifyreport"};
    private static final String[] DATAIMPORT_SHOW = new String[]{"import", "tbldel"};

    private static final String[] DEALANDCHECK_HIDE = new String[]{"import", "tbldel", "tblaudit", "tblwritein"};
    private static final String[] DEALANDCHECK_SHOW = new String[]{"datapredeal", "check","viewverifyreport"};

    private static final String[] APPROVEANDWRITE_HIDE = new String[]{"import", "tbldel", "datapredeal", "check"};
    private static final String[] APPROVEANDWRITE_SHOW = new String[]{"tblaudit", "tblwritein","viewverifyreport"};

    /**
     *  导入字典表头信息
     */
    private static final Set<String> COMMONCOLUMNSET = new HashSet<>(8);

    static {
        // When the write task type is COMMON, only columns with these list field keys are kept,
        // and the template columns are appended after them.
        COMMONCOLUMNSET.add("fseq");
        COMMONCOLUMNSET.add("datastatus");
        COMMONCOLUMNSET.add("caltaskname");
        COMMONCOLUMNSET.add("caltask.tasktype");
        COMMONCOLUMNSET.add("empnumber");
        COMMONCOLUMNSET.add("empname");
        COMMONCOLUMNSET.add("filenumber");
    }

    /**
     * Every action button key; all of them are hidden when the task status is 7 or 8.
     */
    private static final String[] FIELD_UNVISIBLED = new String[]{"import", "tbldel", "datapredeal", "check",
        "tblaudit", "tblwritein", "tblunaudit", "tblunwritein","viewverifyreport"};
    /**
     * The same keys in another order, enabled or disabled together according to the isLocked
     * param.
     */
    private static final String[] FIELD_LOCKED_ARRAY = new String[]{"import", "tbldel", "datapredeal", "check", "tblaudit",
            "tblwritein", "viewverifyreport","tblunaudit", "tblunwritein"};

    //自定义列表控件
    private ImportTaskGuideEntityTypeBillList billList;

    /**
     * Moves verifyRecordId from the show parameter into the page cache and clears the parameter,
     * so setFilter applies it once and later reads of the parameter see null.
     */
    @Override
    public void initialize() {
        super.initialize();
        String verifyRecordId = (String) getView().getFormShowParameter().getCustomParam("verifyRecordId");
        getView().getFormShowParameter().setCustomParam("verifyRecordId",null);
        getPageCache().put("verifyRecordId",verifyRecordId);
    }

    @Override
    public void beforeBindData(EventObject arg) {

        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
        Boolean isLocked = (Boolean) this.getView().getFormShowParameter().getCustomParam("isLocked");

        // Without a tabKey, no visibility or enable state is changed, and the task status check
        // below is skipped as well.
        if(tabKey == null){
            return;
        }
        String[] showBtn = null;
        String[] hideBtn = null;
        switch (tabKey) {
            case "dataimport":
                showBtn = DATAIMPORT_SHOW;
                hideBtn = DATAIMPORT_HIDE;
                break;
            case "dealandcheck":
                showBtn = DEALANDCHECK_SHOW;
                hideBtn = DEALANDCHECK_HIDE;
                break;
            case "approveandwrite":
                showBtn = APPROVEANDWRITE_SHOW;
                hideBtn = APPROVEANDWRITE_HIDE;
            default:
                break;
        }
        getView().setVisible(false,hideBtn);
        getView().setVisible(true, showBtn);

        // Only the taskstatus of the task row whose id equals importTaskId is read.
        Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = helper.queryOriginalOne("taskstatus", new QFilter[] { new QFilter("id", "=", importTaskId) });
        // 任务状态为7或8时，页面按钮都隐藏
        if (SWCStringUtils.equals("7", importTask.getString("taskstatus"))
                || SWCStringUtils.equals("8", importTask.getString("taskstatus"))) {
            // Status 7 or 8 hides every action button and skips the enable step. Any other status
            // keeps the visibility set above and only enables or disables the buttons.
            getView().setVisible(false, FIELD_UNVISIBLED);
        }
        // 设置页面字段是否可编辑
        else {
            // A missing isLocked param counts as unlocked.
            if (isLocked != null && isLocked) {
                this.getView().setEnable(false, FIELD_LOCKED_ARRAY);
            } else {
                this.getView().setEnable(true, FIELD_LOCKED_ARRAY);
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // Puts the cloned type carrying the template properties in place of the list's entity
        // type, so rows can hold the dynamic fields.
        super.getEntityType(args);
        args.setNewEntityType(getEntityType());
    }

    /**
     * Adds the template properties to a clone of the cached hsas_temporarydata type rather than to
     * the cached type itself. If cloning throws, the cached type is returned unchanged, with no
     * template properties.
     */
    private MainEntityType getEntityType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_temporarydata");
        // 克隆一份实体类型，添加自定义属性
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType)mainType.clone();
        } catch (CloneNotSupportedException e1) {
            logger.error("getNewEntityType: ", e1);
        }
        if (mainEntityType != null) {
            List<Map<String, String>> columnHeadList = getColumnHeadList();
            addItemProp(mainEntityType, columnHeadList);
        } else {
            return mainType;
        }
        return mainEntityType;
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        // Only the billlistap control is replaced; every other key keeps the control the base
        // class supplies.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * Builds the custom list once per plugin instance and keeps it in billList, so later calls
     * return the same control. It is bound to hsas_temporarydata with the extended entity type,
     * shares this list view's bill form id and view, and is put into the control tree in place of
     * the control with the same key.
     */
    protected BillList createBillList(String key) {
        if (this.billList != null) {
            return this.billList;
        }
        this.billList = new ImportTaskGuideEntityTypeBillList(getEntityType());
        this.billList.setKey(key);
        this.billList.setEntityId("hsas_temporarydata");
        ListView listView = (ListView)this.getView();
        this.billList.setBillFormId(listView.getBillFormId());
        this.billList.setView(listView);

        Container rootControl = (Container)this.getView().getRootControl();
        this.replaceBillList(rootControl.getItems(), this.billList);
        return this.billList;
    }

    /**
     * Depth-first walk of the control tree. The first control in a list whose key matches is
     * replaced in that list, and the loop over that list stops. A match inside a nested container
     * does not stop the outer loop, so later siblings are still scanned.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); ++i) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())){
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                this.replaceBillList(((Container)control).getItems(), billList);
            }
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 在 grid控件中添加/删除/修改 一列或多列,也是重写此方法（只是html和在这个代码中有点不一样,但是思路是一样的）。

        List<IListColumn> columnList = args.getListColumns();

        // 获取不同模板的导入的列为不同数据
        String writeTaskType = (String)getView().getFormShowParameter().getCustomParam("writetasktype");
        // For the COMMON type, the base columns are narrowed to those in COMMONCOLUMNSET, in their
        // original order, before the template columns are added.
        if(WriteTaskTypeEnum.COMMON.getCode().equals(writeTaskType)) {
            List<IListColumn> commonColumnList = new ArrayList<>(10);
            for (IListColumn obj : columnList) {
                if (COMMONCOLUMNSET.contains(obj.getListFieldKey())) {
                    commonColumnList.add(obj);
                }
            }
            columnList.clear();
            columnList.addAll(commonColumnList);
        }

        List<Map<String, String>> columnHeadList = getColumnHeadList();
        // If no base columns remain, no template columns are added either.
        if (SWCListUtils.isEmpty(columnList)) {
            return;
        }
        // Template columns are numbered after the existing ones. With 7 base columns they get seq
        // 8, 9 and so on, in header-list order.
        int seq = columnList.size() + 1;
        String key = null;
        for (Map<String, String> tempMap : columnHeadList) {
            // datatypeid must be numeric text; Long.valueOf throws on null or on anything that is
            // not a number.
            Long dataTypeId = Long.valueOf(tempMap.get("datatypeid"));
            String name = tempMap.get("name");
            key = tempMap.get("key");

            // Type 1050 gets a date column shown as yyyy-MM-dd, matching the Date values that
            // getItemDataMap parses. Every other type gets a plain column keyed by the header key.
            if (1050L == dataTypeId) {
                DateListColumn dateListColumn = new DateListColumn();
                dateListColumn.setDisplayFormatString("yyyy-MM-dd");
                dateListColumn.setCaption(new LocaleString(name));
                dateListColumn.setKey(key);

                dateListColumn.setListFieldKey(key);
                dateListColumn.setSeq(seq);
                columnList.add(dateListColumn);
            } else {
                ListColumn column = new ListColumn();
                column.setCaption(new LocaleString(name));
                column.setKey(key);
                column.setListFieldKey(key);
                column.setSeq(seq);
                columnList.add(column);
            }
            seq++;
        }
    }

    /**
     * 根据模板id,获取所有表头信息
     *
     * @return List<Map<String, String>>
     */
    private List<Map<String, String>> getColumnHeadList() {
        // Returns an empty list when migrationtplId is missing or zero, which leaves the entity
        // type, columns and data unchanged. Otherwise ImportTaskUtils builds the list for the
        // template and task, and callers read key, name and datatypeid from each map.
        List<Map<String, String>> columnHeadList = new ArrayList<>(10);
        Long migrationtplId = (Long)getView().getFormShowParameter().getCustomParam("migrationtplId");
        FormShowParameter parameter = getView().getFormShowParameter();
        if (migrationtplId == null || migrationtplId == 0) {
            return columnHeadList;
        }
        return ImportTaskUtils.getColumnHeadList(migrationtplId, (Long)parameter.getCustomParam("importTaskId"));
    }

    /**
     * 设置自定义的列表数据提供者
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Uses the provider that fills template column values for each page of data.
        args.setListDataProvider(new ImportItemDataResultImpl());
    }

    /**
     * 列表数据提供者：批量查询分录数据并填充到动态列中
     */
    public class ImportItemDataResultImpl extends ListDataProvider {

        /**
         * Loads one page through the base provider and adds the template properties to the page's
         * row type, so obj.set below has properties to write to. It then copies each row's item
         * values onto the row, using one batch query for the page's ids. Rows without item data
         * keep empty template fields.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection list = super.getData(start, limit);
            List<Map<String, String>> columnHeadList = getColumnHeadList();
            if (SWCListUtils.isEmpty(columnHeadList)) {
                return list;
            }
            addItemProp(list.getDynamicObjectType(), columnHeadList);
            // Only this page's ids are used, so entries are fetched for at most limit rows.
            List<Long> idList = list.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

            Map<Long, Map<String, Object>> itemDataMap = getItemDataMap(idList);
            if (itemDataMap.size() == 0) {
                return list;
            }
            Map<String, Object> tempMap = null;
            for (DynamicObject obj: list) {
                tempMap = itemDataMap.get(obj.getLong("id"));
                if (tempMap == null || tempMap.size() == 0) {
                    continue;
                }
                for (Map.Entry<String, Object> entry : tempMap.entrySet()) {
                    obj.set(entry.getKey(), entry.getValue());
                }
            }
            return list;
        }

        /**
         * @param idList
         * @return Map<Long, Map<String, Object>>
         * @Description 根据id宽表, 获取对应的子表的内容并放到map中
         */
        private Map<Long, Map<String, Object>> getItemDataMap(List<Long> idList) {
            // Groups the query result by row id into maps from column key to value; records that
            // share an id are merged into one map.
            Map<Long, Map<String, Object>> itemDataMap = new HashMap<>(16);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            String fields = "id,itementry.itemtype,itementry.itemid,itementry.datatype,itementry.itemvalue";
            QFilter qFilter = new QFilter("id", "in", idList);
            //获取分录
            DynamicObjectCollection itemData = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
            if (itemData.size() == 0) {
                return itemDataMap;
            }
            Map<String, Object> tempMap = null;
            long dataTypeId = 0;
            String itemValue = null;
            String columnKey = null;
            for (DynamicObject obj : itemData) {
                tempMap = itemDataMap.get(obj.getLong("id"));
                // A map is created for every returned id even when all of its values are null, so
                // getData can receive empty maps and skips them.
                if (tempMap == null) {
                    tempMap = new HashMap<>(16);
                    itemDataMap.put(obj.getLong("id"), tempMap);
                }
                // 数据类型
                dataTypeId = obj.getLong("itementry.datatype");
                // 数据值
                itemValue = obj.getString("itementry.itemvalue");

                //减少数据容量,有值的照添加
                if (itemValue == null) {
                    // Null values are skipped, so the field stays unset instead of holding null.
                    continue;
                }
                columnKey = getColumnKey(obj.getString("itementry.itemtype"), obj.getLong("itementry.itemid"));
                // For types 1010 and 1020, text such as "12.50" becomes BigDecimal 12.50;
                // non-numeric text throws NumberFormatException and the whole page fails. Type
                // 1050 is parsed as a yyyy-MM-dd date, and an unparsable value is logged and left
                // out. Any other type is stored as the raw string.
                if (1020L == dataTypeId || 1010L == dataTypeId) {
                    tempMap.put(columnKey, new BigDecimal(itemValue));
                } else if (1050L == dataTypeId) {
                    try {
                        tempMap.put(columnKey, SWCDateTimeUtils.parseDate(itemValue, "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        logger.error("parse itemValue error", e);
                    }
                } else {
                    tempMap.put(columnKey, itemValue);
                }
            }
            return itemDataMap;
        }

        /**
         * 拼接key
         *
         * @param itemType 项目类型
         * @param itemId 项目id
         * @return columnKey
         */
        private String getColumnKey(String itemType, long itemId) {
            //表头的key,由项目类型前缀加项目id组成
            String columnKey = "";
            // The prefix depends on the item type. With item id 101, type 4 gives ft101, type 1
            // gives sl101, type 3 gives bs101 and type 2 gives sp101. Any other type gives an
            // empty key.
            if ("4".equals(itemType)) {
                columnKey = "ft" + itemId;
            } else if ("1".equals(itemType)) {
                columnKey = "sl" + itemId;
            } else if ("3".equals(itemType)) {
                columnKey = "bs" + itemId;
            } else if ("2".equals(itemType)) {
                columnKey = "sp" + itemId;
            }
            return columnKey;
        }
    }

    /**
     * 将导入业务表的字段（表头）动态添加到实体类型中
     *
     * @param mainEntityType 主实体类型
     * @param columnHeadList 导入字段表头信息
     */
    private void addItemProp(DynamicObjectType mainEntityType, List<Map<String, String>> columnHeadList) {
        // Adds one property for each header, named by the header key so it matches the column
        // keys. Types 1010, 1020 and 1030 become text properties capped at 200 characters, 1050
        // becomes a date property, and other types get no property. It is called both on the
        // cloned entity type and on each data page's row type.
        String key = null;
        Long dataTypeId = null;
        String name = null;
        for (Map<String,String> temMap : columnHeadList) {
            key = temMap.get("key");
            dataTypeId = Long.valueOf(temMap.get("datatypeid"));
            name = temMap.get("name");

            if (1030L == dataTypeId || 1010L == dataTypeId || 1020L == dataTypeId) {
                TextProp property = new TextProp();
                property.setName(key);
                property.setDisplayName(new LocaleString(name));
                property.setMaxLenth(200);
                mainEntityType.addProperty(property);
            } else if (1050L == dataTypeId) {
                DateProp property = new DateProp();
                property.setName(key);
                property.setDisplayName(new LocaleString(name));
                mainEntityType.addProperty(property);
            }
        }
    }

    /**
     * 关闭的时候只需要关闭parent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent arg) {
        // Closing this list also closes its parent: the close operation is invoked on the parent
        // view, and sendFormAction sends that parent's action. Without a parent, nothing extra
        // happens.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("close");
            getView().sendFormAction(parentView);
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {

        // Applies the cached verifyRecordId filter only on the first filter pass after opening,
        // then clears the cache so later refreshes show all rows again.
        String verifyRecordId = getPageCache().get("verifyRecordId");
        if(SWCStringUtils.isEmpty(verifyRecordId)){
            return;
        }
        event.getQFilters().add(getVerifyRecordFilter(Long.valueOf(verifyRecordId)));

        getPageCache().put("verifyRecordId",null);
    }

    /**
     * Limits the list to the temporary rows referenced by the record's hsas_verifydetail entries.
     * With no details, it returns the filter 1 = 2, which matches nothing, so the list is empty
     * instead of showing every row.
     */
    private QFilter getVerifyRecordFilter(Long verifyRecordId){

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifydetail");
        DynamicObjectCollection verifyDetails = helper.queryOriginalCollection("temporarydata",
                new QFilter[]{new QFilter("verifyrecord", "=", verifyRecordId)});

        if(CollectionUtils.isEmpty(verifyDetails)){
            return new QFilter("1","=",2);
        }

        List<Long> temporaryDataIdList = verifyDetails.stream()
                .map(verifyDetail -> verifyDetail.getLong("temporarydata"))
                .collect(Collectors.toList());

        return new QFilter("id","in",temporaryDataIdList);
    }
}
