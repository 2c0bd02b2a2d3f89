// Stand-in for the platform's entry operations of a data model.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    void setEntryCurrentRowIndex(String key, int row);

    void deleteEntryData(String key);
}
