// Stand-in for the platform's list control: the list view's selection and hyperlink listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<kd.bos.list.events.ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<kd.bos.list.events.ClearSelectionListener> clearSelectionListeners = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private String entityId;
    private String billFormId;

    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (!(view instanceof IListView)) {
            ListSelectedRowCollection copy = new ListSelectedRowCollection();
            copy.addAll(selected);
            return copy;
        }
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void clearSelection() {
        if (!(view instanceof IListView)) {
            selected.clear();
            clearSelectionListeners.forEach(l -> l.clearSelection(new java.util.EventObject(this)));
            return;
        }
        list().clearSelection();
    }

    /** A list form reloads itself; a list embedded in a form runs its set-filter listeners and shows its rows. */
    public void refresh() {
        if (view instanceof IListView) {
            list().refresh();
            return;
        }
        // The platform reloads the list grid on the client. This stub does that only for a list
        // form. For a list embedded in a form, it runs the set-filter listeners on a copy of the
        // filters and writes the filter texts and the matching records to the view's journal.
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filterParameter.getQFilters()), filterParameter.getOrderBy());
        setFilterListeners.forEach(l -> l.setFilter(e));
        List<String> filters = new ArrayList<>();
        e.getQFilters().forEach(f -> filters.add(String.valueOf(f)));
        List<Object> rows = new ArrayList<>();
        if (getBillFormId() != null) {
            DataStore.get().find(getBillFormId(), e.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]))
                .forEach(r -> rows.add(FormRunner.plain(r)));
        }
        ((kd.bos.mvc.form.FormView) view).journal().add(view, "list", "control", key, "filters", filters, "rows", rows);
    }

    /** The list's filter: the list form's own, or this embedded list's. */
    public ListFilterParameter getFilterParameter() {
        return view instanceof IListView ? ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter()
            : filterParameter;
    }

    public void setOrderBy(String orderBy) {
        getFilterParameter().setOrderBy(orderBy);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The registered set-filter listeners (stand-in internals). */
    public List<SetFilterListener> setFilterListeners() {
        return setFilterListeners;
    }

    /** The list's entity type: the list view's after its plug-ins' getEntityType. */
    public MainEntityType getEntityType() {
        return view instanceof AbstractListView ? ((AbstractListView) view).listEntityType()
            : EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillFormId() {
        if (billFormId == null && view instanceof IListView) {
            return list().getBillFormId();
        }
        if (billFormId == null && entityId == null && view != null) {
            return view.getEntityId();
        }
        return billFormId == null ? entityId : billFormId;
    }

    /** The rows of a list embedded in a form: its entity's records after the set-filter listeners. */
    private List<kd.bos.dataentity.entity.DynamicObject> rows() {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filterParameter.getQFilters()), filterParameter.getOrderBy());
        setFilterListeners.forEach(l -> l.setFilter(e));
        return DataStore.get().find(getBillFormId(), e.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
    }

    public int queryBillDataCount() {
        return rows().size();
    }

    /** Selects the rows at these indexes (embedded list), as the user's ticks. */
    public void selectRows(int[] indexes) {
        List<kd.bos.dataentity.entity.DynamicObject> rows = rows();
        selected.clear();
        for (int i : indexes) {
            if (i < rows.size()) {
                selected.add(new ListSelectedRow(rows.get(i).getPkValue()));
            }
        }
    }

    public void selectAllRows() {
        int[] all = new int[rows().size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        selectRows(all);
        selectAllListeners.forEach(l -> l.listRowSelectAll(new java.util.EventObject(this)));
    }

    /** The user's selection of rows by id (embedded list): the row click listeners hear it. */
    public void select(List<Object> ids) {
        selected.clear();
        ids.forEach(id -> selected.add(new ListSelectedRow(kd.bos.runner.Values.toLong(id))));
        rowClickListeners.forEach(l -> l.listRowClick(new kd.bos.list.events.ListRowClickEvent(this)));
    }

    public void setIndexMode(boolean indexMode) {
    }

    public void setQueryType(String queryType) {
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowSelectAllListeners(kd.bos.list.events.ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(kd.bos.list.events.ClearSelectionListener listener) {
        clearSelectionListeners.add(listener);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The registered hyperlink listeners (stand-in internals). */
    public List<HyperLinkClickListener> hyperListeners() {
        return hyperListeners;
    }

    /** The grid's cell colours, shown in the journal. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> cellStyles) {
        // The platform sends these styles to the grid on the client. This stub only writes each
        // style's field key, row and fore colour to the journal.
        List<Object> styles = new ArrayList<>();
        cellStyles.forEach(c -> styles.add(java.util.Map.of("fieldKey", c.getFieldKey(), "row", c.getRow(), "foreColor", c.getForeColor())));
        ((kd.bos.mvc.form.FormView) view).journal().add(view, "action", "control", key, "action", "setCellStyle", "param", styles);
    }
}
