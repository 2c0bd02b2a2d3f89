// Stand-in internals: flat queries over the store (select fields, entry rows, order and top).
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Select items "path [as alias]" -> alias, in order; "*" or empty selects every field of the entity. */
    public static Map<String, String> columns(String entity, String selectFields) {
        Map<String, String> cols = new LinkedHashMap<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : Metadata.entityType(entity).getProperties()) {
                if (!(p instanceof EntryProp)) {
                    cols.put(p.getName(), p.getName());
                }
            }
            return cols;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            cols.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
        }
        return cols;
    }

    /** One flat row per record (per entry row where an entry's field is selected), as the platform's query gives. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Map<String, String> cols = columns(entity, selectFields);
        MainEntityType type = Metadata.entityType(entity);
        String entry = null;
        for (String path : cols.values()) {
            String head = path.split("\\.")[0];
            if (type.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String alias : cols.keySet()) {
            rowType.addProperty(new DynamicSimpleProperty(alias, Object.class, null));
        }
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.get().find(entity, filters)) {
            if (entry == null) {
                rows.add(new DynamicObject[] {record, flat(record, cols, rowType)});
                continue;
            }
            DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : new ArrayList<>(entryRows)) {
                DynamicObject view = DataStore.copy(record, false);
                DynamicObjectCollection single = view.getDynamicObjectCollection(entry);
                single.clear();
                single.add(DataStore.copy(entryRow, false));
                if (entryRow.values().containsKey("seq")) {
                    single.get(0).values().put("seq", entryRow.values().get("seq"));
                }
                if (QFilter.testAll(view, filters)) {
                    rows.add(new DynamicObject[] {view, flat(view, cols, rowType)});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy, cols));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] r : rows) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(r[1]);
        }
        return out;
    }

    private static DynamicObject flat(DynamicObject record, Map<String, String> cols, DynamicObjectType rowType) {
        DynamicObject row = new DynamicObject(rowType);
        for (Map.Entry<String, String> c : cols.entrySet()) {
            List<Object> vs = QFilter.values(record, c.getValue());
            Object v = vs.isEmpty() || dangling(record, c.getValue()) ? null : vs.get(0);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            row.values().put(c.getKey(), v);
        }
        return row;
    }

    /** A field read through a reference to a record that is not in the store: the query joins none, so it is null
     * (the reference's own id is read from the record itself). */
    private static boolean dangling(DynamicObject record, String path) {
        int dot = path.lastIndexOf('.');
        for (Object ref : dot < 0 || path.endsWith(".id") ? List.of() : QFilter.values(record, path.substring(0, dot))) {
            if (ref instanceof DynamicObject && ((DynamicObject) ref).getDataEntityType() instanceof MainEntityType
                && !DataStore.get().exists(((DynamicObject) ref).getDataEntityType().getName(), Values.toLong(((DynamicObject) ref).getPkValue()))) {
                return true;
            }
        }
        return false;
    }

    /** The records in the order of an order-by text ("path [asc|desc], ..."). */
    public static List<DynamicObject> sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return records;
        }
        List<DynamicObject[]> rows = new ArrayList<>();
        records.forEach(r -> rows.add(new DynamicObject[] {r}));
        rows.sort(order(orderBy, new LinkedHashMap<>()));
        List<DynamicObject> out = new ArrayList<>();
        rows.forEach(r -> out.add(r[0]));
        return out;
    }

    private static Comparator<DynamicObject[]> order(String orderBy, Map<String, String> cols) {
        Comparator<DynamicObject[]> cmp = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = cols.getOrDefault(parts[0], parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject[]> one = (a, b) -> Values.compare(first(a[0], path), first(b[0], path));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    private static Object first(DynamicObject record, String path) {
        List<Object> vs = QFilter.values(record, path);
        return vs.isEmpty() ? null : vs.get(0);
    }
}
