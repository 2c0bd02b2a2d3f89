// Stand-in for the platform's row set field list factory.
package kd.bos.algo;

import java.util.Arrays;

public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(Arrays.asList(fieldNames));
    }
}
