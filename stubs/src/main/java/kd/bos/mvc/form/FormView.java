// Stand-in for the platform's form view: model, page cache, controls from metadata, plug-ins and the journal.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.bos.runner.Journal;
import kd.bos.runner.Metadata;
import kd.bos.runner.Operations;
import kd.bos.runner.Values;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.field", "kd.bos.list",
        "kd.bos.form.container", "kd.bos.ext.form.control", "kd.bos.report", "kd.bos.filter"};
    protected final FormRunner runner;
    protected final FormShowParameter parameter;
    protected final List<IFormPlugin> plugins;
    protected final FormView parent;
    private final AbstractFormDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();
    private final Map<String, String> confirmValues = new HashMap<>();
    private Object returnData;
    private boolean closed;
    private boolean gettingControl;
    private int request;

    public FormView(FormRunner runner, FormShowParameter parameter, List<IFormPlugin> plugins, FormView parent) {
        this.runner = runner;
        this.parameter = parameter;
        this.plugins = plugins;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(runner.newPageId());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(modelEntityId());
        this.model = new AbstractFormDataModel(type) {
        };
        model.setChangeListener(e -> {
            fire(p -> p.propertyChanged(e));
            // a change of the main organization: the field control's listeners
            Control edit = controls.get(e.getProperty().getName());
            if (edit instanceof kd.bos.form.field.MainOrgEdit) {
                kd.bos.form.field.events.AfterChangeMainOrgEventArgs after = new kd.bos.form.field.events.AfterChangeMainOrgEventArgs(edit);
                ((kd.bos.form.field.MainOrgEdit) edit).mainOrgChangeListeners().forEach(l -> l.afterChangeMainOrg(after));
            }
        });
        buildControls(type);
        request = runner.request();
        runner.register(this);
    }

    /** The entity the view's model is typed by. */
    protected String modelEntityId() {
        return getEntityId();
    }

    private void buildControls(MainEntityType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            controls.put(p.getName(), fieldControl(p));
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    controls.putIfAbsent(f.getName(), fieldControl(f));
                }
            }
        }
        JSONObject declared = Metadata.raw(getFormId()).getJSONObject("controls");
        if (declared != null) {
            for (String key : declared.keySet()) {
                controls.put(key, newControl(declared.getString(key)));
            }
        }
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            c.getValue().setKey(c.getKey());
            c.getValue().setView(this);
        }
    }

    protected void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.putIfAbsent(key, control);
    }

    private static Control fieldControl(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof DateProp) {
            return new DateEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof AmountProp) {
            return new AmountEdit();
        }
        if (p instanceof DecimalProp) {
            return new DecimalEdit();
        }
        if (p instanceof IntegerProp) {
            return new IntegerEdit();
        }
        return p instanceof TextProp ? new TextEdit() : new FieldEdit();
    }

    private static Control newControl(String className) {
        List<String> names = new ArrayList<>();
        if (className.contains(".")) {
            names.add(className);
        } else {
            Arrays.stream(CONTROL_PACKAGES).forEach(p -> names.add(p + "." + className));
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        throw new IllegalArgumentException("unknown control class " + className);
    }

    /** Runs an event on every plug-in, in order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins())) {
            event.accept(p);
        }
    }

    /** The plug-ins of the runner's current request: as on the platform, each request makes them anew (with the
     * controls' listeners), and they run setView, initialize and registerListener; the model and caches last. */
    public List<IFormPlugin> plugins() {
        if (request != runner.request()) {
            request = runner.request();
            List<IFormPlugin> fresh = new ArrayList<>();
            for (IFormPlugin p : plugins) {
                try {
                    fresh.add(p.getClass().getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            plugins.clear();
            plugins.addAll(fresh);
            controls.values().forEach(Control::clearListeners);
            fire(p -> p.setView(this));
            fireEntityType();
            fire(IFormPlugin::initialize);
            fire(p -> p.registerListener(new EventObject(this)));
        }
        return plugins;
    }

    /** A new request's plug-ins build the entity type again; the model keeps its type and data. */
    protected void fireEntityType() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(modelEntityId()));
        fire(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).getEntityType(args);
            }
        });
    }

    public Journal journal() {
        return runner.journal();
    }

    public FormRunner runner() {
        return runner;
    }

    /** Opens the form: the platform's events from initialize to afterBindData. */
    public void open() {
        fire(p -> p.setView(this));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        LoadCustomControlMetasArgs metaArgs = new LoadCustomControlMetasArgs(parameter);
        fire(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).getEntityType(typeArgs);
                ((AbstractFormPlugin) p).loadCustomControlMetas(metaArgs);
            }
        });
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        if (!metaArgs.getItems().isEmpty()) {
            journal().add(this, "customControlMetas", "items", metaArgs.getItems());
        }
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            journal().add(this, "cancelled", "message", pre.getCancelMessage());
            closed = true;
            return;
        }
        loadData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindGrids(null);
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : DataStore.get().load(getEntityId(), Values.toLong(pk));
        if (stored != null) {
            model.setDataEntity(stored);
            fire(p -> p.afterLoadData(new EventObject(this)));
            return;
        }
        BizDataEventArgs create = new BizDataEventArgs(this);
        fire(p -> p.createNewData(create));
        if (create.getDataEntity() instanceof DynamicObject) {
            model.setDataEntity((DynamicObject) create.getDataEntity());
        }
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        model.setDataChanged(false);
    }

    /** Records the operation's data entities (stand-in internals). */
    public DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity(true)};
    }

    public ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    public List<FormShowParameter> shownForms() {
        return shown;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Answers the oldest open confirmation: the plug-ins' confirmCallBack. */
    public void answer(MessageBoxResult result) {
        if (pendingConfirms.isEmpty()) {
            throw new IllegalStateException("no confirmation to answer");
        }
        ConfirmCallBackListener l = pendingConfirms.remove(0);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        e.setCustomVaule(confirmValues.get(l.getCallBackId()));
        fire(p -> p.confirmCallBack(e));
    }

    /** A form this one showed closed: the named plug-in's (else every plug-in's) closedCallBack. */
    public void closedCallBack(String className, String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        fire(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        });
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * The cache is a map held by this view object, so it lives and dies with the view rather than
     * in the platform's shared page cache.
     */
    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void put(Map<String, String> values) {
                values.forEach(this::put);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new HashMap<>(cache);
            }
        };
    }

    /** The control of that key; the plug-ins' onGetControl may supply another one, which then replaces it. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (!gettingControl) {
            gettingControl = true;
            try {
                OnGetControlArgs args = new OnGetControlArgs(this, key, control);
                fire(p -> {
                    if (p instanceof AbstractFormPlugin) {
                        ((AbstractFormPlugin) p).onGetControl(args);
                    }
                });
                if (args.getControl() != null && args.getControl() != control) {
                    control = args.getControl();
                    controls.put(key, control);
                }
            } finally {
                gettingControl = false;
            }
        }
        return (T) control;
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            c.setView(this);
            controls.put(c.getKey(), c);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return Metadata.entityOf(getFormId());
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        FormView view = runner.view(pageId);
        return view != null ? view : runner.shownView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return runner.view(pageId);
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    /**
     * Only records the parameter in shownForms and the journal, whereas the platform opens the
     * form on the client; no view is created or run here.
     */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(runner.newPageId());
        }
        p.setParentPageId(getPageId());
        p.setParentFormId(getFormId());
        shown.add(p);
        journal().add(this, "show", "show", FormRunner.describe(p));
    }

    /**
     * Messages and notifications only go into the journal, where the platform shows them to the
     * user.
     */
    @Override
    public void showMessage(String message) {
        journal().add(this, "message", "text", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        journal().add(this, "message", "text", message, "detail", detail);
    }

    @Override
    public void showErrorNotification(String message) {
        journal().add(this, "error", "text", message);
    }

    @Override
    public void showTipNotification(String message) {
        journal().add(this, "tip", "text", message);
    }

    /**
     * The duration is ignored in this stub, while the platform keeps the tip on screen for that
     * long.
     */
    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        journal().add(this, "success", "text", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, type, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /**
     * Nothing is shown and nothing waits here: the listener is queued until answer supplies a
     * result, whereas the platform calls confirmCallBack when the user clicks a button.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        journal().add(this, "confirm", "text", message, "callback", listener == null ? null : listener.getCallBackId());
        if (listener != null) {
            pendingConfirms.add(listener);
            confirmValues.put(listener.getCallBackId(), customValue);
        }
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        journal().add(this, "fieldtip", "field", tip.getFieldKey(), "text", tip.getTip(), "success", tip.isSuccess());
    }

    @Override
    public void showFieldTips(List<FieldTip> tips) {
        tips.forEach(this::showFieldTip);
    }

    /**
     * Visibility and enabling are only journaled, so no control state changes and later reads do
     * not see them, unlike the platform, which applies them on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        journal().add(this, "visible", "value", visible, "keys", keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        journal().add(this, "enable", "value", enable, "keys", keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        journal().add(this, "enable", "value", enable, "row", row, "keys", keys);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public void updateView() {
        bindGrids(null);
    }

    @Override
    public void updateView(String key) {
        bindGrids(key);
    }

    /** The entry grids (or the one of that key) bind their rows again; a container's update reloads the lists
     * embedded in the form (the metadata does not place controls in containers). */
    private void bindGrids(String key) {
        boolean container = key != null && controls.get(key) instanceof Container;
        for (Map.Entry<String, Control> c : new ArrayList<>(controls.entrySet())) {
            if (c.getValue() instanceof EntryGrid && (key == null || key.equals(c.getKey()))) {
                ((EntryGrid) c.getValue()).bindData();
            } else if (container && c.getValue() instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) c.getValue()).refresh();
            }
        }
    }

    /**
     * Does nothing in this stub, while the platform redraws that row of the control on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }

    /**
     * Does nothing here, while the platform sends that view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        journal().add(this, "close", "returnData", FormRunner.plain(returnData));
        fire(p -> p.pageRelease(new EventObject(this)));
        fire(IFormPlugin::destory);
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack().getControllerClassName(),
                parameter.getCloseCallBack().getActionId(), returnData);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        journal().add(this, "return", "data", FormRunner.plain(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    /**
     * Only the page cache and the client view proxy are served; any other type gives null in this
     * stub, where the platform offers further services.
     */
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return type.cast(getPageCache());
        }
        if (type == IClientViewProxy.class) {
            return type.cast(new IClientViewProxy() {
                @Override
                public void addAction(String action, Object param) {
                    journal().add(FormView.this, "action", "action", action, "param", param);
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    journal().add(FormView.this, "property", "control", key, "property", property, "value", value);
                }

                @Override
                public EntryState getEntryState(String entryKey) {
                    EntryGrid grid = getControl(entryKey);
                    return new EntryState() {
                        @Override
                        public int getFocusRow() {
                            return getModel().getEntryCurrentRowIndex(entryKey);
                        }

                        @Override
                        public int[] getSelectedRows() {
                            return grid.getSelectRows();
                        }
                    };
                }
            });
        }
        return null;
    }

    /**
     * Only journaled here: no file is sent and no page opens, unlike on the platform.
     */
    @Override
    public void download(String url) {
        journal().add(this, "download", "url", url);
    }

    @Override
    public void openUrl(String url) {
        journal().add(this, "openUrl", "url", url);
    }

    /**
     * Builds a new root on each call with every control directly under it, not the container
     * layout of the form's design as on the platform.
     */
    @Override
    public Container getRootControl() {
        Container root = new kd.bos.form.container.FormRoot();
        root.setKey(getFormId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        journal().add(this, "controlMetadata", "control", key, "metadata", metadata);
    }

    /**
     * Does nothing in this stub, while the platform stores the show parameter so that changes to
     * it last across requests.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Does nothing here, while the platform reloads the form's data and redraws it.
     */
    @Override
    public void refresh() {
    }
}
