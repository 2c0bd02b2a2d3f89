// Stand-in for the platform's entry grid: the selected rows of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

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

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows;
    }
}
