// Stand-in internals: runs an operation as the platform does (plug-in events, the effect on the store,
// and the server-side operation plug-in named in the entity's metadata).
package kd.bos.runner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

public final class Operations {
    private Operations() {
    }

    /** The operation's declaration in the form's or the entity's metadata, or an empty one. */
    public static JSONObject declaration(String formId, String entity, String key) {
        for (String id : new String[] {formId, entity}) {
            JSONObject ops = Metadata.raw(id).getJSONObject("operations");
            if (ops != null && ops.containsKey(key)) {
                return ops.getJSONObject(key);
            }
        }
        return new JSONObject();
    }

    public static String type(JSONObject declaration, String key) {
        String type = declaration.getString("type");
        if (type != null) {
            return type;
        }
        String k = key.toLowerCase(Locale.ROOT);
        for (String known : new String[] {"save", "submit", "unsubmit", "audit", "unaudit", "delete", "refresh",
            "close", "exportlist", "enable", "disable", "returndata"}) {
            if (k.equals(known)) {
                return known;
            }
        }
        return "donothing";
    }

    /** A form's operation: beforeDoOperation, the effect, afterDoOperation. */
    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        String entity = view instanceof AbstractListView ? ((AbstractListView) view).getBillFormId() : view.getEntityId();
        JSONObject decl = declaration(view.getFormId(), entity, key);
        String type = type(decl, key);
        FormOperate op = "save".equals(type) ? new kd.bos.entity.operate.Save(key, view, option) : new FormOperate(key, type, view, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, view.selection());
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            view.journal().add(view, "operation", "key", key, "cancelled", true);
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result;
        if ("exportlist".equals(type) && view instanceof AbstractListView) {
            result = exportList((AbstractListView) view);
        } else if ("newentry".equals(type)) {
            result = newEntry(view, decl.getString("entry"));
        } else if ("moveentryup".equals(type) || "moveentrydown".equals(type)) {
            result = moveEntry(view, decl.getString("entry"), "moveentryup".equals(type) ? -1 : 1);
        } else if ("returndata".equals(type) && view instanceof AbstractListView) {
            view.returnDataToParent(((AbstractListView) view).getSelectedRows());
            view.close();
            result = new OperationResult();
        } else if ("close".equals(type)) {
            view.close();
            result = new OperationResult();
        } else if ("deleteentry".equals(type)) {
            result = deleteEntry(view, decl.getString("entry"));
        } else {
            result = execute(entity, key, view.operationData(), op.getOption());
        }
        view.journal().add(view, "operation", "key", key, "success", result.isSuccess(), "message", result.getMessage());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        view.fire(p -> p.afterDoOperation(after));
        if (view instanceof AbstractListView && (!"donothing".equals(type) && !"exportlist".equals(type)
            && !"returndata".equals(type) || op.refreshRequested())) {
            ((AbstractListView) view).refresh();
        }
        return result;
    }

    /** Deletes the entry grid's selected rows (else its current row): the plug-ins' beforeDeleteRow may cancel. */
    /** A new row at the end of the entry; the rows are numbered again. */
    private static OperationResult newEntry(FormView view, String entry) {
        view.getModel().createNewEntryRow(entry);
        return renumber(view.getModel().getEntryEntity(entry));
    }

    /** The entry's current row moves one place up (-1) or down (1); the rows are numbered again. */
    private static OperationResult moveEntry(FormView view, String entry, int step) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        int row = view.getModel().getEntryCurrentRowIndex(entry);
        if (row >= 0 && row + step >= 0 && row + step < rows.size()) {
            rows.add(row + step, rows.remove(row));
            view.getModel().setEntryCurrentRowIndex(entry, row + step);
        }
        return renumber(rows);
    }

    private static OperationResult renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        return new OperationResult();
    }

    private static OperationResult deleteEntry(FormView view, String entry) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entry);
        int[] rows = grid != null && grid.getSelectRows().length > 0 ? grid.getSelectRows()
            : new int[] {view.getModel().getEntryCurrentRowIndex(entry)};
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
            (kd.bos.entity.property.EntryProp) view.getModel().getDataEntityType().getProperty(entry), rows);
        view.fire(p -> {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).beforeDeleteRow(e);
            }
        });
        OperationResult result = new OperationResult();
        result.setSuccess(!e.isCancel());
        if (!e.isCancel()) {
            view.getModel().deleteEntryRows(entry, rows);
        }
        return result;
    }

    /** The server side of an operation on data entities: its plug-in's events around the effect on the store. */
    public static OperationResult execute(String entity, String key, DynamicObject[] data, OperateOption option) {
        JSONObject decl = declaration(null, entity, key);
        String type = type(decl, key);
        OperationResult result = new OperationResult();
        result.setBillCount(data.length);
        AbstractOperationServicePlugIn plugin = null;
        if (decl.getString("plugin") != null) {
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(decl.getString("plugin")).getDeclaredConstructor()
                    .newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(decl.getString("plugin"), e);
            }
            plugin.setOption(option == null ? OperateOption.create() : option);
            plugin.setOperationResult(result);
            BeforeOperationArgs before = new BeforeOperationArgs(key, data);
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            data = before.getDataEntities();
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(key, data));
        }
        for (DynamicObject obj : data) {
            String status = statusFor(type);
            String statusField = statusField(obj);
            if (status != null && statusField != null && takes(obj, statusField, status)) {
                obj.set(statusField, status);
            }
            if (("enable".equals(type) || "disable".equals(type)) && obj.containsProperty("enable")) {
                obj.set("enable", "enable".equals(type) ? "1" : "0");
                status = type;
            }
            if ("delete".equals(type)) {
                String referrer = referrer(entity, obj.getPkValue(), option);
                if (referrer != null) {
                    result.setSuccess(false);
                    result.setMessage("referenced by " + referrer);
                    continue;
                }
                DataStore.get().delete(entity, Values.toLong(obj.getPkValue()));
            } else if (status != null || "save".equals(type)) {
                if ("save".equals(type) && obj.containsProperty("iscurrentversion") && obj.containsProperty("boid")
                    && obj.getLong("boid") == obj.getLong("id")) {
                    // a history model's business object (a new record too) is saved as its own current version
                    if (obj.getLong("id") == 0L) {
                        obj.setPkValue(DataStore.get().newId());
                    }
                    obj.set("boid", obj.getPkValue());
                    obj.set("iscurrentversion", Boolean.TRUE);
                }
                DataStore.get().save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (plugin != null) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(key, data));
        }
        return result;
    }

    /** The first entity whose records reference the record, apart from those the option's ignorerefentityids names. */
    private static String referrer(String entity, Object id, OperateOption option) {
        String ignored = option == null ? "" : option.getVariableValue("ignorerefentityids", "");
        for (String other : DataStore.get().entities()) {
            if (Arrays.asList(ignored.split(",")).contains(other)) {
                continue;
            }
            for (IDataEntityProperty p : Metadata.entityType(other).getProperties()) {
                if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())
                    && !DataStore.get().find(other, new QFilter(p.getName(), "=", id)).isEmpty()) {
                    return other;
                }
            }
        }
        return null;
    }

    /** The entity's bill status field: its BillStatusProp. */
    private static String statusField(DynamicObject obj) {
        if (obj.getDynamicObjectType() != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (p instanceof kd.bos.entity.property.BillStatusProp) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    /** A status field with declared items (e.g. a calculation state) takes only the statuses among them. */
    private static boolean takes(DynamicObject obj, String statusField, String status) {
        java.util.List<kd.bos.entity.ValueMapItem> items = ((kd.bos.entity.property.ComboProp) obj.getDynamicObjectType()
            .getProperty(statusField)).getComboItems();
        return items.isEmpty() || items.stream().anyMatch(i -> status.equals(i.getValue()));
    }

    private static String statusFor(String type) {
        switch (type) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return null;
        }
    }

    /**
     * The list export: the plug-ins name the file ("引出列表_<entity name>_MMdd" unless they rename it), the shown
     * rows are written to a workbook, then the plug-ins' afterExportFile with the file.
     */
    private static OperationResult exportList(AbstractListView view) {
        String name = kd.bos.entity.EntityMetadataCache.getDataEntityType(view.getBillFormId()).getDisplayName().getLocaleValue();
        BeforeExportFileEvent e = new BeforeExportFileEvent(view, "引出列表_" + name + "_"
            + new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()));
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeExportFile(e);
            }
        });
        OperationResult result = new OperationResult();
        if (e.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        List<JSONObject> lists = view.journal().of("list");
        JSONArray rows = lists.isEmpty() ? new JSONArray() : lists.get(lists.size() - 1).getJSONArray("rows");
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject line = rows.getJSONObject(i);
                if (i == 0) {
                    Row head = sheet.createRow(0);
                    int c = 0;
                    for (String k : line.keySet()) {
                        head.createCell(c++).setCellValue(k);
                    }
                }
                Row r = sheet.createRow(i + 1);
                int c = 0;
                for (Object v : line.values()) {
                    r.createCell(c++).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            book.write(out);
            String url = Files.put(e.getFileName() + ".xlsx", out.toByteArray());
            kd.bos.form.events.ExportFileEvent after = new kd.bos.form.events.ExportFileEvent(view, e.getFileName(),
                Files.path(url).toFile());
            view.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).afterExportFile(after);
                }
            });
            view.journal().add(view, "export", "fileName", e.getFileName(), "url", url);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return result;
    }
}
