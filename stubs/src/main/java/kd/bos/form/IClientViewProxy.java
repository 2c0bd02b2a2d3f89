// Stand-in for the platform's client view proxy: actions sent to the page and the grids' client state.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void setFieldProperty(String key, String property, Object value);

    EntryState getEntryState(String entryKey);

    /** The client state of an entry grid. */
    interface EntryState {
        int getFocusRow();

        int[] getSelectedRows();
    }
}
