// Stand-in for the platform's listener of a list's row selection: the row click events of the lists.
package kd.bos.form.control.events;

import kd.bos.list.events.ListRowClickListener;

public interface SelectRowsEventListener extends ListRowClickListener {
}
