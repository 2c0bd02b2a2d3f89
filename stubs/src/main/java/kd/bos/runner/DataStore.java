// Stand-in internals: the in-memory store of the platform stand-in, entity id -> records by id.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);
    private final List<String> changes = new ArrayList<>();

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
        changes.clear();
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A reference's value: the stored record (a copy) or, when there is none, an object with that id. */
    public DynamicObject reference(String entity, Object id) {
        DynamicObject found = load(entity, Values.toLong(id));
        if (found == null) {
            found = new DynamicObject(Metadata.entityType(entity));
            found.setPkValue(Values.toLong(id));
        }
        return found;
    }

    public synchronized DynamicObject load(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : copy(stored, false);
    }

    public synchronized boolean exists(String entity, long id) {
        return table(entity).containsKey(id);
    }

    /** Copies of the records that pass every filter, in the order they were stored. */
    public synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject row = copy(stored, false);
            if (QFilter.testAll(row, filters)) {
                result.add(row);
            }
        }
        return result;
    }

    /** Stores a copy of the object (new ids for it and its rows where they have none) and returns its id. */
    public synchronized long save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        long id = Values.toLong(obj.getPkValue());
        boolean added = !table(entity).containsKey(id);
        table(entity).put(id, copy(obj, true));
        changes.add((added ? "added " : "changed ") + entity + " " + id);
        return id;
    }

    public synchronized boolean delete(String entity, long id) {
        if (table(entity).remove(id) != null) {
            changes.add("deleted " + entity + " " + id);
            return true;
        }
        return false;
    }

    public synchronized int delete(String entity, QFilter... filters) {
        int n = 0;
        for (DynamicObject row : find(entity, filters)) {
            n += delete(entity, Values.toLong(row.getPkValue())) ? 1 : 0;
        }
        return n;
    }

    /** What saves and deletes did since the last call: "added|changed|deleted entity id". */
    public synchronized List<String> drainChanges() {
        List<String> out = new ArrayList<>(changes);
        changes.clear();
        return out;
    }

    /** A copy of every table, for a transaction to restore (stand-in internals). */
    public synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot);
    }

    public synchronized Collection<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    private void assignIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.setPkValue(newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDynamicObjectType() != null && row.getDynamicObjectType().getProperty("fbasedataid") != null) {
                        continue;
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** Deep copy; with normalize, references are kept as their ids, as the store keeps them. */
    public static DynamicObject copy(DynamicObject src, boolean normalize) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject out = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = type == null ? null : type.getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), out);
                for (DynamicObject row : rows) {
                    DynamicObject c = copy(row, normalize);
                    copied.add(c);
                    if (row.values().containsKey("seq")) {
                        c.values().put("seq", row.values().get("seq"));
                    }
                }
                if (copied.getDynamicObjectType() == null && type != null) {
                    copied = new DynamicObjectCollection(type.entryType(e.getKey()), out, copied);
                }
                v = copied;
            } else if (normalize && v instanceof DynamicObject && p instanceof BasedataProp) {
                v = ((DynamicObject) v).getPkValue();
            }
            out.values().put(e.getKey(), v);
        }
        return out;
    }
}
