/*
 * Turns list filter settings into QFilter arrays for a calculation list; each setting is a map
 * holding FieldName and Value lists. parseFastFilter and parseCustomFilter just delegate to the
 * fast and scheme parsers. Both parsers return null rather than an empty array when no item yields
 * a filter.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 核算名单快速过滤：每个过滤项的字段之间为或、过滤项之间为与，按包含匹配
 */
public class HSASCalListFilterParser {

    public QFilter[] parseFastFilterUseAnd(List<LinkedHashMap<String, List<Object>>> fastFilter) {
        List<QFilter> filters = new ArrayList<>(fastFilter.size());
        for (LinkedHashMap<String, List<Object>> item : fastFilter) {
            List<Object> fields = item.get("FieldName");
            List<Object> values = item.get("Value");
            // An item missing either list, or with no value, is skipped rather than turned into a
            // match-all condition.
            if (fields == null || values == null || values.isEmpty()) {
                continue;
            }
            QFilter filter = null;
            for (Object field : fields) {
                // Only the first value is used. For example, fields name and number with value Li
                // give name like %Li% or number like %Li%.
                QFilter one = new QFilter(String.valueOf(field), "like", "%" + values.get(0) + "%");
                filter = filter == null ? one : filter.or(one);
            }
            filters.add(filter);
        }
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }

    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> fastFilter) {
        return parseFastFilterUseAnd(fastFilter);
    }

    /**
     * 常用过滤：每个过滤项为字段取所选值之一
     */
    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> schemeFilter) {
        List<QFilter> filters = new ArrayList<>(schemeFilter.size());
        for (LinkedHashMap<String, List<Object>> item : schemeFilter) {
            List<Object> fields = item.get("FieldName");
            List<Object> values = item.get("Value");
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            // Only the first field name is used, matched with in against all selected values.
            filters.add(new QFilter(String.valueOf(fields.get(0)), "in", values));
        }
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }

    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> customFilter) {
        return parseSchemeFilter(customFilter);
    }
}
