// Stand-in internals: the in-memory DataSet of the platform stand-in.
package kd.bos.runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        List<Integer> at = new ArrayList<>();
        for (String f : fields) {
            for (String one : f.split(",")) {
                String[] parts = one.trim().split("(?i)\\s+as\\s+");
                at.add(index(parts[0].trim()));
                picked.add(parts[parts.length - 1].trim());
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows.subList(next, rows.size())) {
            out.add(at.stream().map(i -> r[i]).toArray());
        }
        return new RowSet(picked, out);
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
            public DataSet finish() {
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] r : rows.subList(next, rows.size())) {
                    List<Object> key = new ArrayList<>();
                    for (String k : keys) {
                        key.add(r[index(k)]);
                    }
                    Object[] acc = groups.computeIfAbsent(key, k -> new Object[aggs.size()]);
                    for (int a = 0; a < aggs.size(); a++) {
                        String[] agg = aggs.get(a);
                        if ("count".equals(agg[0])) {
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
