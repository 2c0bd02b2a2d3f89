// Stand-in for the platform's row of a row set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.runner.Values;

public interface Row {
    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    default Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    default BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBoolean(v);
    }

    default Date getDate(String field) {
        return Values.toDate(get(field));
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : Values.toLong(v);
    }
}
