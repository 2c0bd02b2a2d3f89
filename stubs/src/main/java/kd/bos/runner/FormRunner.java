// The runner: does the platform's part of opening a form and passing a user's actions to its plug-ins.
// Reads one JSON script (see the README), loads its data into the store, opens the form, runs each step
// and prints the journal and the records each step added, changed or deleted.
package kd.bos.runner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FormRunner {
    private final Journal journal = new Journal();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final Deque<FormView> stack = new ArrayDeque<>();
    /** Page ids are unique in the JVM, as app cache regions are keyed by them. */
    private static final java.util.concurrent.atomic.AtomicInteger PAGES = new java.util.concurrent.atomic.AtomicInteger();
    private int request;
    private Consumer<String> out = s -> {
    };

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: FormRunner <script.json>");
            System.exit(2);
        }
        String text = new String(java.nio.file.Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        FormRunner runner = new FormRunner();
        runner.out = System.out::println;
        runner.run(JSON.parseObject(text));
    }

    public Journal journal() {
        return journal;
    }

    /** The view later steps act on. */
    public FormRunner() {
        FormShowParameter.pageIds = this::newPageId;
    }

    public FormView view() {
        return stack.peek();
    }

    public String newPageId() {
        return "page" + PAGES.incrementAndGet();
    }

    public void register(FormView view) {
        views.put(view.getPageId(), view);
    }

    public FormView view(String pageId) {
        return views.get(pageId);
    }

    /** The view of a page shown but not opened yet, as the platform makes it from the shown parameter: the form's
     * model and controls without its plug-ins' events (stand-in internals). */
    public FormView shownView(String pageId) {
        for (FormView owner : new ArrayList<>(views.values())) {
            for (FormShowParameter p : owner.shownForms()) {
                if (pageId != null && pageId.equals(p.getPageId())) {
                    return p instanceof ListShowParameter ? new ListView(this, (ListShowParameter) p, new ArrayList<>(), owner)
                        : new FormView(this, p, new ArrayList<>(), owner);
                }
            }
        }
        return null;
    }

    /** Runs a whole script: user, data, form, steps. */
    public FormRunner run(JSONObject script) {
        DataStore.get().clear();
        kd.bos.db.DB.clear();
        RequestContext.get().setCurrUserId(script.getLongValue("user"));
        if (script.containsKey("org")) {
            RequestContext.get().setOrgId(script.getLongValue("org"));
        }
        load(script.getJSONObject("data"));
        JSONObject appCache = script.getJSONObject("appCache");
        if (appCache != null) {
            appCache.forEach((region, values) -> ((JSONObject) values).forEach(
                (key, value) -> kd.bos.entity.cache.AppCache.get(region).put(key, value)));
        }
        report("data");
        FormView parent = null;
        JSONObject parentForm = script.getJSONObject("parent");
        if (parentForm != null) {
            parent = open(parentForm.getString("form"), strings(parentForm.getJSONArray("plugins")), parentForm.getJSONObject("params"));
            JSONObject values = parentForm.getJSONObject("values");
            for (String field : values == null ? new java.util.HashSet<String>() : values.keySet()) {
                parent.getModel().setValue(field, value(values.get(field)));
            }
            report("open " + parentForm.getString("form"));
        }
        if (script.getString("form") != null) {
            open(script.getString("form"), strings(script.getJSONArray("plugins")), script.getJSONObject("params"), parent);
            report("open " + script.getString("form"));
        }
        JSONArray steps = script.getJSONArray("steps");
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                step(steps.getJSONObject(i));
                Background.await();
                report("step " + (i + 1) + " " + steps.getJSONObject(i).toJSONString());
            }
        }
        return this;
    }

    private int printed;

    private void report(String title) {
        out.accept("== " + title);
        List<JSONObject> entries = journal.entries();
        for (; printed < entries.size(); printed++) {
            out.accept(Journal.line(entries.get(printed)));
        }
        for (String change : DataStore.get().drainChanges()) {
            String[] parts = change.split(" ");
            DynamicObject obj = DataStore.get().load(parts[1], Long.parseLong(parts[2]));
            out.accept(change + (obj == null ? "" : " " + Journal.line(plain(obj))));
        }
    }

    /** A record as plain JSON: references as ids, entries as arrays. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(plain(r)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            JSONObject o = new JSONObject(true);
            ((DynamicObject) v).values().forEach((k, x) -> o.put(k, x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : plain(x)));
            return o;
        }
        return v instanceof java.util.Date ? Values.formatDate((java.util.Date) v) : v;
    }

    /** Loads {"entityId": [record, ...]} into the store. */
    public void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            if (entity.startsWith("t_")) {
                data.getJSONArray(entity).forEach(r -> kd.bos.db.DB.insert(entity, (JSONObject) r));
                continue;
            }
            for (Object rec : data.getJSONArray(entity)) {
                DynamicObject obj = record(EntityMetadataCache.getDataEntityType(entity), (JSONObject) rec);
                DataStore.get().save(obj);
            }
        }
        DataStore.get().drainChanges();
    }

    private static DynamicObject record(DynamicObjectType type, JSONObject rec) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    if (p instanceof MulBasedataProp && !(r instanceof JSONObject)) {
                        rows.addNew().set("fbasedataid", r);
                    } else {
                        rows.add(record(((DynamicCollectionProperty) p).getItemType(), (JSONObject) r));
                    }
                }
            } else {
                obj.set(e.getKey(), v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v);
            }
        }
        return obj;
    }

    /** Opens a form as the top view: a list when its metadata says "type": "list". */
    public FormView open(String formId, List<String> plugins, Map<String, Object> params) {
        return open(formId, plugins, params, null);
    }

    /** Opens a form as a child of the parent view (or as the top view). */
    public FormView open(String formId, List<String> plugins, Map<String, Object> params, FormView parent) {
        JSONObject meta = Metadata.raw(formId);
        FormShowParameter p;
        String type = meta.getString("type");
        if ("list".equals(type)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(Metadata.entityOf(formId));
            p = lp;
        } else if ("bill".equals(type) || "base".equals(type)) {
            p = new BillShowParameter();
        } else if ("report".equals(type)) {
            p = new kd.bos.report.ReportShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        if (params != null) {
            p.getCustomParams().putAll(params);
            if (p instanceof BillShowParameter && params.get("pkId") != null) {
                ((BillShowParameter) p).setPkId(params.get("pkId"));
            }
            if (params.get("pageId") != null) {
                p.setPageId(String.valueOf(params.get("pageId")));
            }
        }
        return open(p, plugins, parent);
    }

    /** Opens a form with its parameters as a child of the parent view (or as the top view). */
    public FormView open(FormShowParameter p, List<String> plugins, FormView parent) {
        String billType = p instanceof ListShowParameter ? Metadata.raw(((ListShowParameter) p).getBillFormId()).getString("type") : null;
        boolean layout = "form".equals(billType);
        if (layout || "list".equals(billType) && !Metadata.exists(p.getFormId())) {
            // a list shown by a layout form of its own (lists embedded in a form), or by a list layout without
            // metadata of its own (its bill list's then): that form opens
            p.setFormId(((ListShowParameter) p).getBillFormId());
        }
        if (plugins == null || plugins.isEmpty()) {
            plugins = strings(Metadata.raw(p.getFormId()).getJSONArray("plugins"));
            plugins.addAll(p.getCustPlugins());
        }
        List<IFormPlugin> instances = new ArrayList<>();
        for (String name : plugins) {
            try {
                instances.add((IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("plug-in " + name, e);
            }
        }
        FormView view = p instanceof ListShowParameter && !layout ? new ListView(this, (ListShowParameter) p, instances, parent)
            : p instanceof kd.bos.report.ReportShowParameter ? new kd.bos.mvc.report.ReportView(this, p, instances, parent)
            : new FormView(this, p, instances, parent);
        stack.push(view);
        try {
            view.open();
        } catch (kd.bos.exception.KDBizException e) {
            // the platform shows a business exception to the user as an error
            journal.add(view, "error", "text", e.getMessage());
        }
        return view;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            a.forEach(x -> out.add(String.valueOf(x)));
        }
        return out;
    }

    /** The current request: each step is one (stand-in internals). */
    public int request() {
        return request;
    }

    /** Runs one user action on the current view, as a new request. */
    public void step(JSONObject step) {
        request++;
        FormView view = view();
        try {
            act(view, step);
        } catch (kd.bos.exception.KDBizException e) {
            // the platform shows a business exception from an event handler to the user as an error
            journal.add(view, "error", "text", e.getMessage());
        }
    }

    private void act(FormView view, JSONObject step) {
        if (view != null) {
            view.plugins();
        }
        if (step.containsKey("set")) {
            focus(view, step.getString("set"), step);
            // a date picker gives a date
            Object v = view.getModel().getDataEntityType().findProperty(step.getString("set")) instanceof kd.bos.entity.property.DateProp
                ? Values.toDate(step.get("value")) : value(step.get("value"));
            view.getModel().setValue(step.getString("set"), v, step.getIntValue("row") - (step.containsKey("row") ? 0 : 1));
        } else if (step.containsKey("pick")) {
            int row = step.containsKey("row") ? step.getIntValue("row") : -1;
            view.getModel().setValue(step.getString("pick"), value(step.get("value")), row);
            BasedataEdit edit = view.getControl(step.getString("pick"));
            AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
            edit.afterF7SelectListeners().forEach(l -> l.afterF7Select(after));
        } else if (step.containsKey("click")) {
            click(view, step.getString("click"), step);
        } else if (step.containsKey("item")) {
            item(view, step.getString("item"));
        } else if (step.containsKey("operate")) {
            view.invokeOperation(step.getString("operate"));
        } else if (step.containsKey("select")) {
            ((AbstractListView) view).select(new ArrayList<>(step.getJSONArray("select")));
        } else if (step.containsKey("search")) {
            List<QFilter> filters = new ArrayList<>();
            for (Object f : step.getJSONArray("search")) {
                JSONArray a = (JSONArray) f;
                filters.add(new QFilter(a.getString(0), a.getString(1), value(a.get(2))));
            }
            if (view instanceof AbstractListView) {
                ((AbstractListView) view).search(filters);
            } else {
                List<Object[]> pairs = new ArrayList<>();
                filters.forEach(f -> pairs.add(new Object[] {f.getProperty(), f.getValue()}));
                view.getRootControl().getItems().stream().filter(c -> c instanceof kd.bos.filter.FilterContainer).findFirst()
                    .ifPresent(c -> ((kd.bos.filter.FilterContainer) c).search(pairs));
            }
        } else if (step.containsKey("filterf7")) {
            ((AbstractListView) view).filterF7(step.getString("filterf7"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("closed")) {
            Object data = step.containsKey("selected") ? selected(step.getJSONArray("selected"))
                : step.containsKey("rows") ? rows(step.getJSONArray("rows"))
                : step.containsKey("row") ? rows(new JSONArray(java.util.List.of(step.get("row")))).get(0)
                : step.containsKey("type") ? step.getObject("data", Steps.type(step.getString("type"))) : returned(step.get("data"));
            // the plug-in that the shown form's close callback names hears it
            String actionId = step.getString("closed");
            String controller = view.shownForms().stream().map(FormShowParameter::getCloseCallBack)
                .filter(c -> c != null && actionId.equals(c.getActionId())).reduce((a, b) -> b)
                .map(kd.bos.form.CloseCallBack::getControllerClassName).orElse(null);
            view.closedCallBack(controller, actionId, data);
        } else if (step.containsKey("open")) {
            openShown(view, step.getString("open"), strings(step.getJSONArray("plugins")));
        } else if (step.containsKey("back")) {
            stack.pop();
        } else if (step.containsKey("call")) {
            call(view, step.getString("call"), step.getJSONArray("args"));
        } else {
            Steps.run(this, view, step);
        }
    }

    /** A cell edited in an entry row gets the grid's focus first. */
    private static void focus(FormView view, String key, JSONObject step) {
        IDataEntityProperty p = view.getModel().getDataEntityType().findProperty(key);
        if (step.containsKey("row") && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
            && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getParent() instanceof kd.bos.entity.EntryType) {
            view.getModel().setEntryCurrentRowIndex(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getParent().getName(),
                step.getIntValue("row"));
        }
    }

    /** The rows a closed list returns as selected: their primary keys. */
    private static kd.bos.entity.datamodel.ListSelectedRowCollection selected(JSONArray ids) {
        kd.bos.entity.datamodel.ListSelectedRowCollection out = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        ids.forEach(id -> out.add(new kd.bos.entity.datamodel.ListSelectedRow(Values.toLong(id))));
        return out;
    }

    /** Rows a closed form returns as a collection of data objects. */
    private static DynamicObjectCollection rows(JSONArray rows) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object r : rows) {
            DynamicObject row = new DynamicObject(null);
            ((JSONObject) r).forEach(row::set);
            out.add(row);
        }
        return out;
    }

    /** Data a closed form hands back: a map's lists of objects are data-object rows. */
    @SuppressWarnings("unchecked")
    private static Object returned(Object v) {
        Object out = value(v);
        if (out instanceof Map) {
            ((Map<String, Object>) out).replaceAll((k, x) -> x instanceof JSONArray && !((JSONArray) x).isEmpty()
                && ((JSONArray) x).get(0) instanceof JSONObject ? rows((JSONArray) x) : x);
        }
        return out;
    }

    private static Object value(Object v) {
        if (v instanceof JSONArray) {
            return new ArrayList<>((JSONArray) v);
        }
        return v instanceof JSONObject ? new LinkedHashMap<>((JSONObject) v) : v;
    }

    private void click(FormView view, String key, JSONObject step) {
        if (view instanceof AbstractListView && step.containsKey("field")) {
            ((AbstractListView) view).hyperLinkClick(step.getString("field"), step.getIntValue("row"));
            return;
        }
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getFormId());
        }
        if (Steps.click(view, c, step)) {
            return;
        }
        if (c instanceof BasedataEdit && (c.clickListeners().isEmpty() || step.containsKey("source"))) {
            f7(view, (BasedataEdit) c, step.containsKey("row") ? step.getIntValue("row") : -1, step.getString("source"));
            return;
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.clickListeners())) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(c.clickListeners())) {
            l.click(new java.util.EventObject(c));
        }
    }

    /** The reference list (F7) of a field: its listeners set the filters, then the list is shown. */
    public void f7(FormView view, BasedataEdit edit, int row, String source) {
        IDataEntityProperty p = view.getModel().getDataEntityType().findProperty(edit.getKey());
        String ref = p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId()
            : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        ListShowParameter lp = kd.bos.form.ShowFormHelper.createShowListForm(ref, p instanceof MulBasedataProp);
        lp.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
        // The user's click in an entry row makes it the entry's focused row.
        if (row >= 0 && p != null && p.getParent() != view.getModel().getDataEntityType()) {
            view.getModel().setEntryCurrentRowIndex(((DynamicObjectType) p.getParent()).getName(), row);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, lp);
        if (source != null) {
            e.setSourceMethod(source);
        }
        edit.beforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            return;
        }
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        view.showForm(lp);
    }

    private void item(FormView view, String itemKey) {
        JSONObject items = Metadata.raw(view.getFormId()).getJSONObject("items");
        String opKey = items == null ? null : items.getString(itemKey);
        List<ItemClickListener> listeners = new ArrayList<>();
        if (view instanceof AbstractListView) {
            listeners.addAll(view.plugins().stream().filter(p -> p instanceof ItemClickListener)
                .map(p -> (ItemClickListener) p).collect(java.util.stream.Collectors.toList()));
        }
        for (Object c : view.getRootControl().getItems()) {
            if (c instanceof Toolbar) {
                ((Toolbar) c).itemClickListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey, opKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(view, itemKey, opKey);
        listeners.forEach(l -> l.itemClick(click));
        if (opKey != null) {
            view.invokeOperation(opKey);
        }
    }

    /** Runs the last form the view showed with that id, as a child view; later steps act on it. */
    private void openShown(FormView view, String formId, List<String> plugins) {
        List<FormShowParameter> shown = view.shownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (formId.equals(shown.get(i).getFormId()) || (shown.get(i) instanceof ListShowParameter
                && formId.equals(((ListShowParameter) shown.get(i)).getBillFormId()))) {
                // the platform hands custom params on as JSON: lists arrive as JSON arrays (data object collections stay)
                shown.get(i).getCustomParams().replaceAll((k, v) -> v instanceof java.util.Collection && !(v instanceof JSONArray)
                    && !(v instanceof DynamicObjectCollection) ? new JSONArray(new ArrayList<>((java.util.Collection<?>) v)) : v);
                open(shown.get(i), plugins, view);
                return;
            }
        }
        throw new IllegalStateException(view.getFormId() + " showed no form " + formId);
    }

    /** Another application calling a public entry of a business class: class#method with JSON arguments. */
    private void call(FormView view, String target, JSONArray args) {
        String[] parts = target.split("#");
        int n = args == null ? 0 : args.size();
        try {
            Class<?> cls = Class.forName(parts[0]);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(parts[1]) && m.getParameterCount() == n) {
                    Object[] values = new Object[n];
                    Type[] types = m.getGenericParameterTypes();
                    for (int i = 0; i < n; i++) {
                        values[i] = args.getObject(i, types[i]);
                    }
                    Object target0 = Modifier.isStatic(m.getModifiers()) ? null : instance(cls);
                    Object result = m.invoke(target0, values);
                    journal.add(view, "call", "method", target, "result", plain(result));
                    return;
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            journal.add(view, "call", "method", target, "exception", String.valueOf(e.getCause()));
            return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(target, e);
        }
        throw new IllegalArgumentException("no method " + target + " with " + n + " arguments");
    }

    /** The class's single instance (a static getInstance()) or a new one. */
    private static Object instance(Class<?> cls) throws ReflectiveOperationException {
        try {
            return cls.getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            return cls.getDeclaredConstructor().newInstance();
        }
    }

    /** A shown form as the journal prints it. */
    public static JSONObject describe(FormShowParameter p) {
        JSONObject d = new JSONObject(true);
        d.put("formId", p.getFormId());
        if (p instanceof ListShowParameter) {
            d.put("billFormId", ((ListShowParameter) p).getBillFormId());
            List<String> filters = new ArrayList<>();
            ((ListShowParameter) p).getListFilterParameter().getQFilters().forEach(f -> filters.add(String.valueOf(f)));
            if (!filters.isEmpty()) {
                d.put("filters", filters);
            }
            if (((ListShowParameter) p).getSelectedRows() != null) {
                d.put("selectedRows", ((ListShowParameter) p).getSelectedRows());
            }
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            d.put("pkId", ((BillShowParameter) p).getPkId());
        }
        if (p.getStatus() != null && p.getStatus() != kd.bos.bill.OperationStatus.ADDNEW) {
            d.put("status", String.valueOf(p.getStatus()));
        }
        d.put("showType", String.valueOf(p.getOpenStyle().getShowType()));
        if (p.getOpenStyle().getTargetKey() != null) {
            d.put("targetKey", p.getOpenStyle().getTargetKey());
        }
        if (!p.getCustomParams().isEmpty()) {
            d.put("params", plain(new LinkedHashMap<>(p.getCustomParams())));
        }
        if (p.getCloseCallBack() != null) {
            d.put("callback", p.getCloseCallBack().getActionId());
        }
        d.put("pageId", p.getPageId());
        return d;
    }
}
