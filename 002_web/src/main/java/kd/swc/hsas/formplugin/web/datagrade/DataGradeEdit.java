/*
 * One class serves two pages, told apart by isSubPage. On the grading page, afterBindData caches
 * the condition and result entries as JSON, embeds hsas_datagradesubpage in gradepanel with this
 * same class added as its plugin, and records the sub page id under this page's id. The simulate
 * operation opens a modal trial form with both entries. On the sub page, getEntityType and
 * loadCustomControlMetas use columns to read the parent page's entries, adding one typed entry
 * property and one grid column per row, grouped into conditions and results.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 数据分级表：内嵌分级数据页（hsas_datagradesubpage），打开模拟试算（hsas_datagradesimulacal）。
 * 分级数据页的条件、结果列（condition|result-值类型-所属项id）也由本插件生成：它作为该页的插件，按父页面的条件、结果分录建列。
 */
public class DataGradeEdit extends SWCDataBaseEdit {

    private static final String SUB_PAGE = "hsas_datagradesubpage";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The sub page stops here, so it never caches data or embeds another copy of itself.
        if (isSubPage()) {
            return;
        }
        // 分级数据页引入时按这两个缓存校验精度和长度
        SWCPageCache cache = new SWCPageCache(getView());
        cache.put("conditiondatas", toJson(getModel().getEntryEntity("conditionentryidentify"), "condition"));
        cache.put("resultdatas", toJson(getModel().getEntryEntity("resultentryidentify"), "result"));
        FormShowParameter page = new FormShowParameter();
        page.setFormId(SUB_PAGE);
        // 每次绑定数据都是同一个内嵌页面
        page.setPageId(getView().getPageId() + '_' + SUB_PAGE);
        page.getOpenStyle().setShowType(ShowType.InContainer);
        page.getOpenStyle().setTargetKey("gradepanel");
        // Adding this class as a plugin makes the embedded page run the sub-page branches of
        // getEntityType and loadCustomControlMetas.
        page.addCustPlugin(DataGradeEdit.class.getName());
        getView().showForm(page);
        // 模拟试算按本页面 id 取分级数据页的页面 id
        cache.put(getView().getPageId(), page.getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (SWCStringUtils.equals(e.getOperateKey(), "donothing_simulacal")) {
            FormShowParameter trial = new FormShowParameter();
            trial.setFormId("hsas_datagradesimulacal");
            trial.getOpenStyle().setShowType(ShowType.Modal);
            // The trial form gets the live entry collections rather than the cached JSON, so it
            // sees the full rows, including unsaved edits.
            trial.setCustomParam("conditionDatas", getModel().getEntryEntity("conditionentryidentify"));
            trial.setCustomParam("resultDatas", getModel().getEntryEntity("resultentryidentify"));
            getView().showForm(trial);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Only the sub page gets extra columns; the grading page keeps its original entity type.
        if (!isSubPage()) {
            return;
        }
        try {
            // The type and its entryentity are cloned before any property is added, so the
            // original entity type is left unchanged.
            MainEntityType type = (MainEntityType) e.getOriginalEntityType().clone();
            EntryType rows = (EntryType) type.entryType("entryentity").clone();
            columns("condition").forEach(rows::registerSimpleProperty);
            columns("result").forEach(rows::registerSimpleProperty);
            // The cloned entry is added back under the same entryentity name, now carrying the
            // condition and result properties.
            type.addProperty(new EntryProp("entryentity", rows));
            e.setNewEntityType(type);
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as a KDException with the getEntityType error code.
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        if (!isSubPage()) {
            return;
        }
        // The two header groups list conditions first; their column keys are the property names
        // from columns, which is what ties each grid column to its entry property.
        List<Map<String, Object>> groups = new ArrayList<>(2);
        groups.add(group("conditions", ResManager.loadKDString("匹配条件", "DataGradeEdit_0", "swc-hsas-formplugin"),
            columns("condition")));
        groups.add(group("results", ResManager.loadKDString("匹配结果", "DataGradeEdit_1", "swc-hsas-formplugin"),
            columns("result")));
        Map<String, Object> entry = new HashMap<>(2);
        entry.put("id", "entryentity");
        entry.put("columns", groups);
        e.getItems().add(entry);
    }

    private boolean isSubPage() {
        return SWCStringUtils.equals(getView().getFormShowParameter().getFormId(), SUB_PAGE);
    }

    /**
     * 父页面条件（condition）或结果（result）分录的每一行一列，按所属项的值类型
     */
    private List<DynamicSimpleProperty> columns(String prefix) {
        // Reads the parent view's model, so this works only when the page is embedded under the
        // grading page; for example, prefix condition reads conditionentryidentify.
        DynamicObjectCollection items = getView().getParentView().getModel().getEntryEntity(prefix + "entryidentify");
        List<DynamicSimpleProperty> columns = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            String valueType = item.getString(prefix + "valtype.number");
            DynamicSimpleProperty prop;
            // An integer type gives IntegerProp, decimal or amount gives DecimalProp and date
            // gives DateProp; any other value type falls back to TextProp.
            if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getCode())) {
                prop = new IntegerProp();
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getCode())
                || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                prop = new DecimalProp();
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getCode())) {
                prop = new DateProp();
            } else {
                prop = new TextProp();
            }
            // The name takes the form prefix-valuetype-itemid, for example condition-<value type
            // code>-<item id>, and group reuses it as the column key.
            prop.setName(prefix + '-' + valueType + '-' + item.getString(prefix + "id"));
            prop.setDisplayName(new LocaleString(item.getString(prefix + "itemname")));
            columns.add(prop);
        }
        return columns;
    }

    /**
     * Builds one header group as a map with key, caption and a list of child columns, each child
     * holding a property name as key and its display name as caption.
     */
    private static Map<String, Object> group(String key, String caption, List<DynamicSimpleProperty> columns) {
        List<Map<String, Object>> children = new ArrayList<>(columns.size());
        for (DynamicSimpleProperty column : columns) {
            Map<String, Object> child = new HashMap<>(2);
            child.put("key", column.getName());
            child.put("caption", column.getDisplayName().toString());
            children.add(child);
        }
        Map<String, Object> group = new HashMap<>(4);
        group.put("key", key);
        group.put("caption", caption);
        group.put("columns", children);
        return group;
    }

    /**
     * 条件或结果分录的所属项id、长度、精度和币种精度，按 DataGradeBatchImportEdit 读取的键
     */
    private static String toJson(DynamicObjectCollection items, String prefix) {
        // Writes one JSON object per row in row order: the id and accuracy as strings and the
        // length as stored. amtPrecision is added only when the row has a currency, so readers
        // must handle it being absent.
        JSONArray array = new JSONArray();
        for (DynamicObject item : items) {
            JSONObject obj = new JSONObject();
            obj.put(prefix + "id", item.getString(prefix + "id"));
            obj.put(prefix + "length", item.get(prefix + "length"));
            obj.put(prefix + "accuracy", item.getString(prefix + "accuracy"));
            DynamicObject currency = item.getDynamicObject(prefix + "currency");
            if (currency != null) {
                obj.put("amtPrecision", currency.getInt("amtprecision"));
            }
            array.add(obj);
        }
        return array.toJSONString();
    }
}
