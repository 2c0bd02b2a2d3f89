// Stand-in internals: the in-memory DataSet of the platform stand-in.
package kd.bos.runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class RowSet implements DataSet {
    private final List<String> names;
    private final List<Object[]> rows;
    private int next;

    public RowSet(List<String> names, List<Object[]> rows) {
        this.names = new ArrayList<>(names);
        this.rows = rows;
    }

    public static RowSet of(Collection<String> names, Collection<DynamicObject> objects) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            rows.add(names.stream().map(o::get).toArray());
        }
        return new RowSet(new ArrayList<>(names), rows);
    }

    private int index(String name) {
        return getRowMeta().getFieldIndex(name);
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(names);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(next++);
        return new Row() {
            @Override
            public Object get(int i) {
                return values[i];
            }

            @Override
            public Object get(String field) {
                return values[index(field)];
            }
        };
    }

    @Override
    public DataSet copy() {
        return new RowSet(names, new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public DataSet select(String... fields) {
        List<String> picked = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String f : fields) {
            for (String one : splitTop(f)) {
                String[] parts = one.trim().split("(?i)\\s+as\\s+");
                String expr = parts[0].trim();
                String alias = parts.length > 1 ? parts[1].trim() : expr;
                if (parts.length == 1 && expr.toLowerCase(Locale.ROOT).startsWith("case ")) {
                    int end = expr.toLowerCase(Locale.ROOT).lastIndexOf(" end");
                    alias = expr.substring(end + 4).trim();
                    expr = expr.substring(0, end + 4);
                }
                exprs.add(expr);
                picked.add(alias);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows.subList(next, rows.size())) {
            out.add(exprs.stream().map(e -> eval(e, r)).toArray());
        }
        return new RowSet(picked, out);
    }

    /** Splits a select list at the commas outside quotes. */
    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    private static final Pattern CASE_WHEN = Pattern.compile(
        "(?is)case\\s+when\\s+(\\S+)\\s*=\\s*(\\S+)\\s+then\\s+(\\S+)(?:\\s+else\\s+(\\S+))?\\s+end");
    private static final Pattern CASE_VALUE = Pattern.compile(
        "(?is)case\\s+(\\S+)\\s+when\\s+(\\S+)\\s+then\\s+(\\S+)(?:\\s+else\\s+(\\S+))?\\s+end");

    /** A field, a literal, or "case when f = v then a [else b] end" / "case f when v then a [else b] end". */
    private Object eval(String expr, Object[] r) {
        Matcher m = CASE_WHEN.matcher(expr.trim());
        if (!m.matches()) {
            m = CASE_VALUE.matcher(expr.trim());
        }
        if (m.matches()) {
            Object left = eval(m.group(1), r);
            Object right = eval(m.group(2), r);
            boolean hit = left != null && right != null && Values.compare(left, right) == 0;
            return hit ? eval(m.group(3), r) : m.group(4) == null ? null : eval(m.group(4), r);
        }
        String e = expr.trim();
        if (e.startsWith("'") && e.endsWith("'") && e.length() > 1) {
            return e.substring(1, e.length() - 1);
        }
        if (getRowMeta().hasField(e)) {
            return r[index(e)];
        }
        try {
            return new BigDecimal(e);
        } catch (NumberFormatException ex) {
            return e;
        }
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = index(parts[0]);
            Comparator<Object[]> one = (a, b) -> Values.compare(a[i], b[i]);
            cmp = cmp.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Object[]> out = new ArrayList<>(rows.subList(next, rows.size()));
        out.sort(cmp);
        return new RowSet(names, out);
    }

    @Override
    public DataSet top(int n) {
        return new RowSet(names, new ArrayList<>(rows.subList(next, Math.min(rows.size(), next + n))));
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        List<String> keys = new ArrayList<>();
        for (String f : fields) {
            keys.add(f.trim());
        }
        List<String[]> aggs = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                return sum(field, field);
            }

            @Override
            public GroupbyDataSet sum(String field, String alias) {
                aggs.add(new String[] {"sum", field, alias});
                return this;
            }

            @Override
            public GroupbyDataSet count() {
                return count("count");
            }

            @Override
            public GroupbyDataSet count(String alias) {
                aggs.add(new String[] {"count", null, alias});
                return this;
            }

            @Override
            public GroupbyDataSet max(String expr, String alias) {
                aggs.add(new String[] {"max", expr, alias});
                return this;
            }

            @Override
            public GroupbyDataSet maxP(String flagField, String valueField, String alias) {
                aggs.add(new String[] {"maxP", flagField, alias, valueField});
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                Map<List<Object>, Object[]> maxFlags = new LinkedHashMap<>();
                for (Object[] r : rows.subList(next, rows.size())) {
                    List<Object> key = new ArrayList<>();
                    for (String k : keys) {
                        key.add(r[index(k)]);
                    }
                    Object[] acc = groups.computeIfAbsent(key, k -> new Object[aggs.size()]);
                    Object[] flags = maxFlags.computeIfAbsent(key, k -> new Object[aggs.size()]);
                    for (int a = 0; a < aggs.size(); a++) {
                        String[] agg = aggs.get(a);
                        if ("max".equals(agg[0])) {
                            Object v = eval(agg[1], r);
                            acc[a] = v == null ? acc[a] : acc[a] == null || Values.compare(v, acc[a]) > 0 ? v : acc[a];
                        } else if ("maxP".equals(agg[0])) {
                            Object flag = r[index(agg[1])];
                            if (flag != null && (flags[a] == null || Values.compare(flag, flags[a]) > 0)) {
                                flags[a] = flag;
                                acc[a] = r[index(agg[3])];
                            }
                        } else if ("count".equals(agg[0])) {
                            acc[a] = acc[a] == null ? 1 : (Integer) acc[a] + 1;
                        } else {
                            BigDecimal v = Values.toDecimal(r[index(agg[1])]);
                            acc[a] = v == null ? acc[a] : acc[a] == null ? v : ((BigDecimal) acc[a]).add(v);
                        }
                    }
                }
                List<String> outNames = new ArrayList<>(keys);
                aggs.forEach(a -> outNames.add(a[2]));
                List<Object[]> out = new ArrayList<>();
                for (Map.Entry<List<Object>, Object[]> g : groups.entrySet()) {
                    List<Object> row = new ArrayList<>(g.getKey());
                    for (Object v : g.getValue()) {
                        row.add(v);
                    }
                    out.add(row.toArray());
                }
                return new RowSet(outNames, out);
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return next >= rows.size();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
