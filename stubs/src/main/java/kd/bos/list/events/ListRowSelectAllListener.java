// Stand-in for the platform's listener of a list's "select all".
package kd.bos.list.events;

import java.util.EventObject;

public interface ListRowSelectAllListener {
    void listRowSelectAll(EventObject evt);
}
