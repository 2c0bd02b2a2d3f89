/*
 * Supplies the pay-detail fields an approval bill may show, and fills the overview label with one
 * "display name: value" segment per enabled overview item. setOverViewText reads only the first
 * row of each task's DataSet and maps each item's display name to a task field through
 * taskSelectFieldMap. A field listed in calPersonColList is counted as distinct person values. Any
 * other field is summed across tasks by add, after hasField confirms the row carries it.
 */
package kd.swc.hsas.business.approve;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * 审批单设置：发放明细字段、数据总览
 */
public class ApproveSettingHelper {

    /**
     * 审批单可展示的发放明细字段：发放明细的字段标识
     */
    public static Map<String, String> getPayDetailFieldNameMap() {
        Map<String, String> fieldNameMap = new LinkedHashMap<>(16);
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType("hsas_paydetail").getProperties()) {
            // Entry (sub-table) properties and the id key are left out; key and value are both the
            // property name.
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                fieldNameMap.put(p.getName(), p.getName());
            }
        }
        return fieldNameMap;
    }

    /**
     * 数据总览：每个启用的总览项一段“显示标题：值”。人员字段按不同值计数，其余取各任务汇总行之和
     */
    public static void setOverViewText(IFormView view, DynamicObjectCollection overViewDys,
        Map<Long, DataSet> taskDataMap, Map<Long, Map<String, String>> taskSelectFieldMap,
        Map<Long, DynamicObject[]> taskPersonMap, LinkedHashSet<String> calPersonColList, List<Long> calPersonIds) {
        Map<Long, Row> taskRows = new LinkedHashMap<>(taskDataMap.size());
        Map<Long, RowMeta> taskMetas = new LinkedHashMap<>(taskDataMap.size());
        for (Map.Entry<Long, DataSet> entry : taskDataMap.entrySet()) {
            DataSet dataSet = entry.getValue();
            taskMetas.put(entry.getKey(), dataSet.getRowMeta());
            // Only the first row is read, taken as the task's summary row; a task with no rows
            // keeps a null row, which the summing branches skip.
            taskRows.put(entry.getKey(), dataSet.hasNext() ? dataSet.next() : null);
        }
        StringBuilder text = new StringBuilder();
        for (DynamicObject overViewDy : overViewDys) {
            if (!overViewDy.getBoolean("isenable")) {
                continue;
            }
            String displayName = overViewDy.getString("displayname");
            Object value = null;
            // The set is shared by all tasks of one item, so a person found in two tasks counts
            // once; e.g. values {A, B} and {B, C} give 3.
            Set<Object> personValues = new HashSet<>(16);
            for (Map.Entry<Long, Row> taskRow : taskRows.entrySet()) {
                // A task with no field map, or whose map lacks this display name, adds nothing to
                // this item.
                String field = taskSelectFieldMap.getOrDefault(taskRow.getKey(), new LinkedHashMap<>()).get(displayName);
                if (field == null) {
                    continue;
                }
                if (calPersonColList.contains(field)) {
                    for (DynamicObject person : taskPersonMap.get(taskRow.getKey())) {
                        personValues.add(person.get(field));
                    }
                    // The value is replaced by the running distinct count after each task, not
                    // added to it.
                    value = personValues.size();
                } else if (taskRow.getValue() != null && hasField(taskMetas.get(taskRow.getKey()), field)) {
                    value = add(value, taskRow.getValue().get(field));
                } else if (taskRow.getValue() != null && hasField(taskMetas.get(taskRow.getKey()), "sys_" + field)) {
                    value = add(value, taskRow.getValue().get("sys_" + field));
                }
            }
            // Segments are joined by full-width semicolons; no value prints "-", and a BigDecimal
            // drops trailing zeros in plain form, e.g. 1200.50 prints 1200.5 and 1000.00 prints
            // 1000.
            text.append(text.length() == 0 ? "" : "；").append(displayName).append('：')
                .append(value == null ? "-" : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
        }
        Label label = view.getControl("flexpanelap_text");
        label.setText(text.toString());
    }

    /**
     * Field names are compared ignoring case.
     */
    private static boolean hasField(RowMeta rowMeta, String field) {
        for (String name : rowMeta.getFieldNames()) {
            if (name.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null value leaves the sum as it is, the first non-null value becomes the sum unchanged,
     * and two numbers are added as BigDecimal through their string form, e.g. 3 and 2.5 give 5.5;
     * a non-numeric pair keeps the earlier sum.
     */
    private static Object add(Object sum, Object value) {
        if (value == null) {
            return sum;
        }
        if (sum == null) {
            return value;
        }
        if (sum instanceof Number && value instanceof Number) {
            return new BigDecimal(sum.toString()).add(new BigDecimal(value.toString()));
        }
        return sum;
    }
}
