// Stand-in for the platform's dynamic data object: values kept in a map, typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.runner.DataStore;
import kd.bos.runner.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                Object def = p.defaultValue(this);
                if (def != null) {
                    values.put(p.getName(), def);
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    /** The raw value map (stand-in internals: used by the store and copies). */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        IDataEntityProperty named = type == null ? null : type.getProperty(name);
        if (named != null && !named.getName().equals(name)) {
            // property names are not case-sensitive
            return get(named.getName());
        }
        if (values.containsKey(name)) {
            Object v = values.get(name);
            IDataEntityProperty p = type == null ? null : type.getProperty(name);
            if (v != null && !(v instanceof DynamicObject) && p instanceof BasedataProp) {
                v = DataStore.get().reference(((BasedataProp) p).getBaseEntityId(), v);
                values.put(name, v);
            }
            return v;
        }
        if (type != null && type.getProperty(name) != null) {
            return null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (containsProperty(base)) {
                Object v = get(base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        // property names are not case-sensitive on the platform
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.equals(name) ? null : get(lower);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p == null && name.endsWith("_id") && type != null
            && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        if (p != null) {
            value = p.convert(value);
            name = p.getName();
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(type == null ? null : type.entryType(name), this);
            values.put(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
