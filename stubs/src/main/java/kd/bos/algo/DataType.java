// Stand-in for the platform's row set field types.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType();
    public static final DataType BigDecimalType = new DataType();
    public static final DataType DateType = new DataType();
    public static final DataType AnyType = new DataType();
}
