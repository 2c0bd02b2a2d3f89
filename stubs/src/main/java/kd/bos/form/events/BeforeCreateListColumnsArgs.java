// Stand-in for the platform's BeforeCreateListColumnsArgs.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    /** The column of that list field key, or null. */
    public kd.bos.list.ListColumn getListColumn(String listFieldKey) {
        for (IListColumn c : listColumns) {
            if (listFieldKey.equals(c.getListFieldKey()) && c instanceof kd.bos.list.ListColumn) {
                return (kd.bos.list.ListColumn) c;
            }
        }
        return null;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** Replaces the list's columns. */
    public void setListColumns(List<IListColumn> columns) {
        List<IListColumn> copy = new java.util.ArrayList<>(columns);
        listColumns.clear();
        listColumns.addAll(copy);
    }
}
