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
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }
}
