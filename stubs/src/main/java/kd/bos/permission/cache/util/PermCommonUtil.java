// Stand-in for the platform's permission utilities: a filter condition as a QFilter.
package kd.bos.permission.cache.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {
    public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition condition) {
        QFilter filter = new QFilter("1", "=", 1);
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                filter.and(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
            }
        }
        return filter;
    }
}
