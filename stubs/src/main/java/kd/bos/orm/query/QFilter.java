// Stand-in for the platform's query filter, evaluated in memory on the store's records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    /** A filter from its text, as toString writes it: "(property cp value) and|or (...)", read left to right. */
    public static QFilter of(String text) {
        java.util.regex.Matcher m = Pattern.compile("(?:^|\\s(and|or)\\s)\\((\\S+) (not in|is null|is not null|\\S+) (.*?)\\)(?=\\s(?:and|or)\\s\\(|$)")
            .matcher(text.trim());
        QFilter first = null;
        while (m.find()) {
            QFilter f = new QFilter(m.group(2), m.group(3), parse(m.group(4)));
            if (first == null) {
                first = f;
            } else if ("or".equals(m.group(1))) {
                first.or(f);
            } else {
                first.and(f);
            }
        }
        return first;
    }

    private static Object parse(String v) {
        if ("null".equals(v)) {
            return null;
        }
        if (v.startsWith("[") && v.endsWith("]")) {
            List<Object> values = new ArrayList<>();
            for (String part : v.substring(1, v.length() - 1).split(",\\s*")) {
                if (!part.isEmpty()) {
                    values.add(parse(part));
                }
            }
            return values;
        }
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        return v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Replaces the compared value (the platform's internal setter). */
    public void __setValue(Object value) {
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    /** The and/or filters joined to this one, in order. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (Object[] n : nests) {
            out.add(new QFilterNest((String) n[0], (QFilter) n[1]));
            if (recursive) {
                out.addAll(((QFilter) n[1]).getNests(true));
            }
        }
        return out;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The filter as text (Java serialization in Base64). */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
            new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every filter passes (null filters are skipped). Stand-in internals. */
    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the record passes this filter and its nested ones, read left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> candidates = values(row, property);
        if (!cp.startsWith("is ") && candidates.stream().allMatch(c -> c == null) && isReference(row, property)) {
            candidates = Collections.singletonList(0L);
        }
        switch (cp) {
            case "is null":
                return candidates.isEmpty() || candidates.stream().anyMatch(QFilter::empty);
            case "is not null":
                return candidates.stream().anyMatch(c -> !empty(c));
            case "not in":
                return candidates.stream().noneMatch(c -> list(value).stream().anyMatch(v -> Values.same(c, v)));
            case "!=":
            case "<>":
                return candidates.stream().noneMatch(c -> sameAsStored(c, value));
            case "not like":
                return candidates.stream().noneMatch(c -> like(c, value));
            default:
                return candidates.stream().anyMatch(c -> match(c));
        }
    }

    /** Whether the path ends at a reference field (or its id): an empty one compares as 0, as in the database. */
    private static boolean isReference(DynamicObject row, String path) {
        String[] parts = path.trim().replaceAll("\\.id$", "").split("\\.");
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = row.getDynamicObjectType();
        for (int i = 0; i < parts.length && type != null; i++) {
            Object p = type.getProperty(parts[i]);
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                if (i == parts.length - 1) {
                    return true;
                }
                type = kd.bos.entity.EntityMetadataCache.getDataEntityType(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId());
            } else if (p instanceof kd.bos.entity.property.EntryProp) {
                type = ((kd.bos.entity.property.EntryProp) p).getItemType();
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean match(Object c) {
        switch (cp) {
            case "=":
                return sameAsStored(c, value);
            case ">":
                return c != null && Values.compare(c, value) > 0;
            case ">=":
                return c != null && Values.compare(c, value) >= 0;
            case "<":
                return c != null && Values.compare(c, value) < 0;
            case "<=":
                return c != null && Values.compare(c, value) <= 0;
            case "in":
                return list(value).stream().anyMatch(v -> Values.same(c, v));
            case "like":
            case "ftlike":
                return like(c, value);
            default:
                throw new UnsupportedOperationException("filter operator " + cp);
        }
    }

    /** Equal as the database compares: an unset number or reference is stored as 0. */
    private static boolean sameAsStored(Object c, Object value) {
        return Values.same(c, value) || c == null && value instanceof Number && ((Number) value).doubleValue() == 0;
    }

    private static boolean empty(Object c) {
        Object p = Values.plain(c);
        return p == null || p.toString().trim().isEmpty() || (c instanceof DynamicObject && Values.toLong(p) == 0L);
    }

    private static boolean like(Object c, Object pattern) {
        if (c == null || pattern == null) {
            return false;
        }
        String p = Values.plain(pattern).toString();
        StringBuilder regex = new StringBuilder();
        for (char ch : p.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        if (p.indexOf('%') < 0 && p.indexOf('_') < 0) {
            regex.insert(0, ".*").append(".*");
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.plain(c).toString()).matches();
    }

    private static List<Object> list(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    /** The values a dotted path reaches from a record, through references, entries and multi-select rows. */
    public static List<Object> values(DynamicObject row, String path) {
        if (path.matches("-?\\d+")) {
            return Collections.singletonList(path);
        }
        List<Object> current = new ArrayList<>();
        current.add(row);
        String[] parts = path.trim().split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject obj = (DynamicObject) o;
                if (!obj.containsProperty(parts[i]) && !parts[i].startsWith("fbasedataid") && obj.containsProperty("fbasedataid")) {
                    obj = obj.getDynamicObject("fbasedataid");
                    if (obj == null) {
                        continue;
                    }
                }
                Object v = obj.get(parts[i]);
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) v) {
                        next.add(i == parts.length - 1 && r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return s.toString();
    }
}
