/*
 * Turns list filter-container conditions into query filters. Scheme and fast conditions go to a
 * shared list parser, and a null result from it becomes an empty array. Advanced conditions are
 * built here from each item's first field, comparison and value.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;

/**
 * 核算记录详细表列表过滤容器的条件解析：每个条件 {"FieldName": [字段], "Value": [值]}（高级条件另有 "Compare"）
 */
public class CalDetailFilterParser {

    private final HSASCalListFilterParser listParser = new HSASCalListFilterParser();

    /**
     * 方案（页签）条件：字段取值之一
     */
    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> schemeFilter) {
        QFilter[] filters = listParser.parseSchemeFilter(schemeFilter);
        return filters == null ? new QFilter[0] : filters;
    }

    /**
     * 快速条件：任一字段模糊匹配
     */
    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> fastFilter) {
        QFilter[] filters = listParser.parseFastFilter(fastFilter);
        return filters == null ? new QFilter[0] : filters;
    }

    /**
     * 高级条件：字段、比较符与值
     */
    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> customFilter) {
        // Sized to the item count as an upper bound, since incomplete items are skipped.
        List<QFilter> filters = new ArrayList<>(customFilter.size());
        for (LinkedHashMap<String, List<Object>> item : customFilter) {
            List<Object> fields = item.get("FieldName");
            List<Object> compares = item.get("Compare");
            List<Object> values = item.get("Value");
            // An item lacking a field or a value adds no filter and raises no error.
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            // Only the first entry of each list is used, and a missing comparison means equality;
            // for example, {FieldName:[name], Value:[x]} becomes name = x.
            String compare = compares == null || compares.isEmpty() ? "=" : String.valueOf(compares.get(0));
            filters.add(new QFilter(String.valueOf(fields.get(0)), compare, values.get(0)));
        }
        return filters.toArray(new QFilter[0]);
    }
}
