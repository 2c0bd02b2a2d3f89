// Stand-in for the platform's list view: the entity's records, filtered by the plug-ins, with selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.bos.runner.Metadata;
import kd.bos.runner.Query;
import kd.bos.runner.Values;

/**
 * Builds a list view from JSON metadata and an in-memory data store rather than the platform's
 * services. Opening fires getEntityType, then makes the columns: from the list form's "columns",
 * else the listed bill's, else every property of the listed entity except entries and "id". It
 * then fires beforeCreateListColumns, applies the default values of the "filters" panel, and
 * refreshes. Each refresh merges the show parameter's filters with the panel and fast-search
 * filters and passes them through setFilter. It loads every matching row in one page from a
 * provider a plug-in may swap in, sorts the rows, and fires beforePackageData and a packageData
 * event per cell. The formatted rows and any column sums are written to the journal. The selection
 * is a local collection filled by select and hyperlink clicks, with each row read back from the
 * data store, and getSelectedRows hands out a new collection of those rows.
 */
public abstract class AbstractListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<QFilter> fastFilters = new ArrayList<>();
    private final List<QFilter> containerFilters = new ArrayList<>();
    private DynamicObjectCollection pageData = new DynamicObjectCollection();
    private MainEntityType entityType;
    private String orderBy;
    private int bound;

    protected AbstractListView(FormRunner runner, ListShowParameter parameter, List<IFormPlugin> plugins, FormView parent) {
        super(runner, parameter, plugins, parent);
        addControl("billlistap", new BillList());
    }

    @Override
    public String getBillFormId() {
        String bill = ((ListShowParameter) parameter).getBillFormId();
        // a bill list form lists its entity
        return Metadata.entityOf(bill == null ? getFormId() : bill);
    }

    /** The list form's own entity when it has fields of its own (its filter panel), else the listed one. */
    @Override
    public String getEntityId() {
        return modelEntityId();
    }

    /** A list form with fields of its own (its filter panel) has a model of them; else of the listed entity. */
    @Override
    protected String modelEntityId() {
        return Metadata.raw(getFormId()).containsKey("fields") ? getFormId() : getBillFormId();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    public void open() {
        super.open();
        if (isClosed()) {
            return;
        }
        bound = runner.request();
        fireEntityType();
        JSONArray declared = Metadata.raw(getFormId()).getJSONArray("columns");
        if (declared == null) {
            declared = Metadata.raw(getBillFormId()).getJSONArray("columns");
        }
        if (declared != null) {
            for (Object key : declared) {
                ListColumn c = column(key instanceof JSONObject ? ((JSONObject) key).getString("key") : String.valueOf(key));
                if (key instanceof JSONObject) {
                    c.setListFieldKey(((JSONObject) key).getString("field"));
                }
                columns.add(c);
            }
        } else {
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    columns.add(column(p.getName()));
                }
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(args));
        initFilterContainer();
        refresh();
    }

    /**
     * The filter container from the metadata's "filters": {"fast"|"common": {field: [default values]}}: the
     * plug-ins' filterContainerInit, then each column's defaults filter the list (a date column's two values
     * as a range).
     */
    private void initFilterContainer() {
        JSONObject declared = Metadata.raw(getFormId()).getJSONObject("filters");
        if (declared == null) {
            return;
        }
        List<FilterColumn> fast = filterColumns(declared.getJSONObject("fast"));
        List<FilterColumn> common = filterColumns(declared.getJSONObject("common"));
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, fast, common);
        fireList(p -> p.filterContainerInit(args));
        for (List<FilterColumn> list : java.util.Arrays.asList(fast, common)) {
            for (FilterColumn c : list) {
                List<Object> values = c.getDefaultValues();
                if (c instanceof CommonDateFilterColumn && values.size() == 2) {
                    containerFilters.add(new QFilter(c.getFieldName(), ">=", Values.toDate(values.get(0)))
                        .and(c.getFieldName(), "<=", Values.toDate(values.get(1))));
                } else if (!values.isEmpty()) {
                    containerFilters.add(new QFilter(c.getFieldName(), "in", values));
                }
            }
        }
    }

    private List<FilterColumn> filterColumns(JSONObject fields) {
        List<FilterColumn> out = new ArrayList<>();
        if (fields != null) {
            for (String field : fields.keySet()) {
                IDataEntityProperty p = EntityMetadataCache.getDataEntityType(getBillFormId()).getProperty(field);
                FilterColumn c = p instanceof kd.bos.entity.property.DateProp ? new CommonDateFilterColumn(field) : new FilterColumn(field);
                c.setDefaultValues(new ArrayList<>(fields.getJSONArray(field)));
                out.add(c);
            }
        }
        return out;
    }

    /** The listed entity's type after the plug-ins' getEntityType, at the opening and on each request. */
    @Override
    protected void fireEntityType() {
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(getBillFormId()));
        fire(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).getEntityType(typeArgs);
            }
        });
        entityType = typeArgs.getNewEntityType() == null ? typeArgs.getOriginalEntityType() : typeArgs.getNewEntityType();
    }

    private static ListColumn column(String key) {
        ListColumn c = new ListColumn();
        c.setKey(key);
        c.setListFieldKey(key);
        return c;
    }

    @Override
    protected void loadData() {
    }

    /** The list's filters after the plug-ins' setFilter. */
    public List<QFilter> filters() {
        List<QFilter> base = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        base.addAll(containerFilters);
        base.addAll(fastFilters);
        SetFilterEvent e = new SetFilterEvent(this, base, ((ListShowParameter) parameter).getListFilterParameter().getOrderBy());
        fireList(p -> p.setFilter(e));
        BillList list = getControl("billlistap");
        list.setFilterListeners().forEach(l -> l.setFilter(e));
        orderBy = e.getOrderBy();
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        return all;
    }

    /** A list's view update loads its rows again. */
    @Override
    public void updateView() {
        refresh();
    }

    /** Loads the rows, lets the plug-ins format them, and shows them in the journal. */
    @Override
    public void refresh() {
        if (bound != runner.request()) {
            // the rows bound in a later request: that request's plug-ins' beforeBindData first
            bound = runner.request();
            fire(p -> p.beforeBindData(new java.util.EventObject(this)));
        }
        List<QFilter> filters;
        try {
            filters = filters();
        } catch (KDBizException e) {
            journal().add(this, "error", "text", e.getMessage());
            return;
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs provide = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(provide));
        ListDataProvider provider = provide.getListDataProvider() == null ? new ListDataProvider() : provide.getListDataProvider();
        provider.setList(getBillFormId(), filters);
        provider.setEntityType(this.<BillList>getControl("billlistap").getEntityType());
        DynamicObjectCollection data = provider.getData(0, Integer.MAX_VALUE);
        DynamicObjectCollection rows = new DynamicObjectCollection(data.getDynamicObjectType(), null);
        rows.addAll(Query.sort(data, orderBy));
        pageData = rows;
        JSONObject opColumns = Metadata.raw(getFormId()).getJSONObject("operationcolumns");
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        fireList(p -> p.beforePackageData(before));
        JSONArray shown = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            JSONObject line = new JSONObject(true);
            line.put("id", row.getPkValue());
            for (IListColumn c : columns) {
                Object value = display(QFilter.values(row, c.getListFieldKey()));
                if (opColumns != null && opColumns.containsKey(c.getKey())) {
                    ArrayList<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                    for (Object op : opColumns.getJSONArray(c.getKey())) {
                        kd.bos.form.operatecol.OperationColItem item = new kd.bos.form.operatecol.OperationColItem();
                        item.setOperationKey(String.valueOf(op));
                        items.add(item);
                    }
                    value = items;
                } else if (c instanceof kd.bos.list.ListOperationColumn) {
                    value = new ArrayList<>(((kd.bos.list.ListOperationColumn) c).getOperationColItems());
                }
                PackageDataEvent e = new PackageDataEvent(opColumns != null && opColumns.containsKey(c.getKey())
                    ? new kd.bos.list.column.ListOperationColumnDesc(c.getKey()) : new ColumnDesc(c.getKey(), c.getListFieldKey()), row, i, value);
                fireList(p -> p.packageData(e));
                line.put(c.getKey(), e.getFormatValue());
            }
            shown.add(line);
        }
        JSONObject entry = journal().add(this, "list", "rows", shown);
        // the grid's total row: the provider's sums of the summed columns
        JSONObject sums = new JSONObject(true);
        provider.getSummaryResults().forEach(r -> sums.put(r.getFieldName(), r.getValue()));
        if (!sums.isEmpty()) {
            entry.put("summary", sums);
        }
    }

    private static Object display(List<Object> values) {
        Object v = values.isEmpty() ? null : values.get(0);
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("name") ? o.getString("name") : o.getPkValue();
        }
        return v instanceof java.util.Date ? Values.formatDate((java.util.Date) v) : v;
    }

    /** The list's entity type after the plug-ins' getEntityType (stand-in internals). */
    public MainEntityType listEntityType() {
        return entityType == null ? EntityMetadataCache.getDataEntityType(getBillFormId()) : entityType;
    }

    public List<IListColumn> columns() {
        return columns;
    }

    public DynamicObjectCollection pageData() {
        return pageData;
    }

    /** The user's fast-filter search: the plug-ins' filterContainerSearchClick, then the list again. */
    public void search(List<QFilter> filters) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, new ArrayList<>(filters), null);
        fireList(p -> p.filterContainerSearchClick(args));
        fastFilters.clear();
        fastFilters.addAll(args.getFastQFilters());
        if (getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer) {
            List<Object[]> fieldValues = new ArrayList<>();
            filters.forEach(f -> fieldValues.add(new Object[] {f.getProperty(), f.getValue()}));
            this.<kd.bos.filter.FilterContainer>getControl("filtercontainerap").setFastFilter(fieldValues);
        }
        refresh();
    }

    /** A click on a hyperlink cell of the list. */
    public void hyperLinkClick(String field, int row) {
        if (row >= 0 && row < pageData.size()) {
            select(java.util.Collections.singletonList(pageData.get(row).getPkValue()));
        }
        BillList list = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, field, row);
        fireList(p -> p.billListHyperLinkClick(args));
        list.hyperListeners().forEach(l -> l.hyperLinkClick(args.getHyperLinkClickEvent()));
    }

    /** The reference list (F7) of a filter field: the plug-ins' filters, then the list is shown; the filter column's
     * values are filtered by the plug-ins' filterColumnSetFilter. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        journal().add(this, "f7", "field", fieldName, "filters", e.getQfilters().stream().map(String::valueOf).toArray());
        SetFilterEvent column = new SetFilterEvent(this, fieldName, new ArrayList<>());
        fireList(p -> p.filterColumnSetFilter(column));
        journal().add(this, "filtercolumn", "field", fieldName, "filters", column.getQFilters().stream().map(String::valueOf).toArray());
    }

    public void select(List<Object> ids) {
        selected.clear();
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(Values.toLong(id));
            DynamicObject obj = DataStore.get().load(getBillFormId(), Values.toLong(id));
            if (obj != null) {
                row.setBillNo(obj.containsProperty("billno") ? obj.getString("billno") : null);
                row.setNumber(obj.containsProperty("number") ? obj.getString("number") : null);
                row.setName(obj.containsProperty("name") ? obj.getString("name") : null);
            }
            selected.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection selection() {
        return getSelectedRows();
    }

    @Override
    public DynamicObject[] operationData() {
        List<DynamicObject> out = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject obj = DataStore.get().load(getBillFormId(), Values.toLong(row.getPrimaryKeyValue()));
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** The query columns of the list's entity (stand-in internals). */
    public String selectFields() {
        return String.join(",", Query.columns(getBillFormId(), null).keySet());
    }
}
