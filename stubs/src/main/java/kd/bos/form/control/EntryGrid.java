// Stand-in for the platform's entry grid: the selected rows of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The registered hyperlink listeners (stand-in internals). */
    public List<HyperLinkClickListener> hyperListeners() {
        return hyperListeners;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The grid binds its rows: its data-bind listeners (stand-in internals). */
    public void bindData() {
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this);
        new ArrayList<>(dataBindListeners).forEach(l -> l.entryGridBindData(e));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    /**
     * focusRow is ignored in this stub, while the platform's grid also moves its focus to that
     * row.
     */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows;
    }

    /** The rows the grid shows: its entry's rows in the model. */
    public kd.bos.entity.datamodel.EntryData getEntryData() {
        return new kd.bos.entity.datamodel.EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /** Hides these operation items of an operation column in one row, shown in the journal. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        ((kd.bos.mvc.form.FormView) view).journal().add(view, "action", "control", key, "action", "hideOperateItems",
            "param", java.util.Map.of("column", operationColumnKey, "row", row, "items", operationKeys));
    }
}
