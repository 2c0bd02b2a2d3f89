package kd.swc.hsas.business.cal.calreport.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 核算记录详细表列表过滤容器的条件解析：每个条件 {"FieldName": [字段], "Value": [值]}（高级条件另有 "Compare"）
 */
public class CalDetailFilterParser {

    /**
     * 方案（页签）条件：字段取值之一
     */
    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> schemeFilter) {
        List<QFilter> filters = new ArrayList<>(schemeFilter.size());
        for (LinkedHashMap<String, List<Object>> item : schemeFilter) {
            List<Object> fields = item.get("FieldName");
            List<Object> values = item.get("Value");
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            filters.add(new QFilter(String.valueOf(fields.get(0)), "in", values));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 快速条件：任一字段模糊匹配
     */
    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> fastFilter) {
        List<QFilter> filters = new ArrayList<>(fastFilter.size());
        for (LinkedHashMap<String, List<Object>> item : fastFilter) {
            List<Object> fields = item.get("FieldName");
            List<Object> values = item.get("Value");
            if (fields == null || values == null || values.isEmpty()) {
                continue;
            }
            QFilter filter = null;
            for (Object field : fields) {
                QFilter one = new QFilter(String.valueOf(field), "like", "%" + values.get(0) + "%");
                filter = filter == null ? one : filter.or(one);
            }
            filters.add(filter);
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 高级条件：字段、比较符与值
     */
    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> customFilter) {
        List<QFilter> filters = new ArrayList<>(customFilter.size());
        for (LinkedHashMap<String, List<Object>> item : customFilter) {
            List<Object> fields = item.get("FieldName");
            List<Object> compares = item.get("Compare");
            List<Object> values = item.get("Value");
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            String compare = compares == null || compares.isEmpty() ? "=" : String.valueOf(compares.get(0));
            filters.add(new QFilter(String.valueOf(fields.get(0)), compare, values.get(0)));
        }
        return filters.toArray(new QFilter[0]);
    }
}
