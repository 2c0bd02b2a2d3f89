// Stand-in for the platform's batch of entry rows to create: field keys and one value array a row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** A column, with the values of its first rows when given. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            if (i == rows.size()) {
                rows.add(new Object[0]);
            }
            Object[] row = Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = values[i];
            rows.set(i, row);
        }
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    /** Sets one field of one row, adding the field and the rows as needed. */
    public void set(String field, Object value, int row) {
        int col = fields.indexOf(field);
        if (col < 0) {
            fields.add(field);
            col = fields.size() - 1;
        }
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        if (rows.get(row).length <= col) {
            rows.set(row, Arrays.copyOf(rows.get(row), fields.size()));
        }
        rows.get(row)[col] = value;
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        Object[] values = rows.get(row);
        return col < 0 || col >= values.length ? null : values[col];
    }
}
