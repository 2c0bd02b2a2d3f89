// Stand-in for the platform's date filter column: its two default values are the range's begin and end.
package kd.bos.filter;

public class CommonDateFilterColumn extends FilterColumn {
    public CommonDateFilterColumn(String fieldName) {
        super(fieldName);
    }
}
