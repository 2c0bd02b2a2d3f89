// Stand-in for the platform's row set (an in-memory implementation is kd.bos.runner.RowSet).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    DataSet select(String... fields);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    GroupbyDataSet groupBy(String... fields);

    boolean isEmpty();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
