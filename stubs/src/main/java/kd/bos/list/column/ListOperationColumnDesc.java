// Stand-in for the platform's list column description of an operation column.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {
    public ListOperationColumnDesc(String key) {
        super(key, key);
    }
}
