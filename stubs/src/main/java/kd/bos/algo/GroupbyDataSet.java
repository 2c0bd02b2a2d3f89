// Stand-in for the platform's grouping of a row set.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String expr, String alias);

    GroupbyDataSet maxP(String flagField, String valueField, String alias);

    DataSet finish();
}
