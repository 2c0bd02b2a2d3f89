// Stand-in internals: the runner's further step kinds: "focus" (an entry's current row), "query" (a report's query, with
// "filtergrid" the filter grid's conditions [[field, op, value]]), "exportreport",
// "filtergridf7" (a filter grid field's F7, with "control"), "progress" (one tick of a progress bar) and
// "upload" (a file put in the file store, its URL handed to the control's upload listeners), "viewdetail"
// (a click on the record a reference field shows), "selectRows" (the selected rows of an entry grid or of a list
// embedded in the form), and the clicks on controls with events of their own (a hyperlink of an entry grid:
// "field" and "row").
package kd.bos.runner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.container.Tab;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

final class Steps {
    private Steps() {
    }

    /** A click on a control with its own event: a tree node ("node", "parent"), a search box ("text"), a tab
     * ("page": the tab page selected). */
    static boolean click(FormView view, Control control, JSONObject step) {
        if (control instanceof TreeView) {
            TreeNodeEvent e = new TreeNodeEvent(control, step.get("parent"), step.get("node"));
            ((TreeView) control).focusNode(new TreeNode(step.getString("parent"), step.getString("node"), null));
            ((TreeView) control).treeNodeClickListeners().forEach(l -> l.treeNodeClick(e));
            return true;
        }
        if (control instanceof EntryGrid && step.containsKey("field")) {
            HyperLinkClickEvent e = new HyperLinkClickEvent(control, step.getString("field"), step.getIntValue("row"));
            new ArrayList<>(((EntryGrid) control).hyperListeners()).forEach(l -> l.hyperLinkClick(e));
            return true;
        }
        if (control instanceof Search) {
            SearchEnterEvent e = new SearchEnterEvent(control, step.getString("text"));
            ((Search) control).enterListeners().forEach(l -> l.search(e));
            return true;
        }
        if (control instanceof Tab) {
            TabSelectEvent e = new TabSelectEvent(control, step.getString("page"));
            new java.util.ArrayList<>(((Tab) control).tabSelectListeners()).forEach(l -> l.tabSelected(e));
            return true;
        }
        return false;
    }

    /** The class a "closed" step's data is returned as (a type of the program). */
    static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A click on the record a reference field shows: its listeners, then the record's form. */
    private static void viewDetail(FormView view, String key) {
        BasedataEdit edit = view.getControl(key);
        Object pk = ((DynamicObject) view.getModel().getValue(key)).getPkValue();
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
        edit.viewDetailListeners().forEach(l -> l.accept(e));
        if (!e.isCancel()) {
            BaseShowParameter p = new BaseShowParameter();
            p.setFormId(((BasedataProp) view.getModel().getDataEntityType().findProperty(key)).getBaseEntityId());
            p.setPkId(pk);
            view.showForm(p);
        }
    }

    static void run(FormRunner runner, FormView view, JSONObject step) {
        if (step.containsKey("focus")) {
            view.getModel().setEntryCurrentRowIndex(step.getString("focus"), step.getIntValue("row"));
        } else if (step.containsKey("progress")) {
            ProgressBar bar = view.getControl(step.getString("progress"));
            ProgressEvent e = new ProgressEvent(bar);
            bar.progressListeners().forEach(l -> l.onProgress(e));
            view.journal().add(view, "progress", "control", bar.getKey(), "progress", e.getProgress(), "text", e.getText());
        } else if (step.containsKey("upload")) {
            Control control = view.getControl(step.getString("upload"));
            List<UploadListener> listeners = control instanceof Toolbar ? ((Toolbar) control).uploadListeners()
                : ((Image) control).uploadListeners();
            Path file = Paths.get(step.getString("file"));
            String url;
            try {
                url = Files.put("upload/" + System.nanoTime() + "/" + file.getFileName(), java.nio.file.Files.readAllBytes(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Map<String, Object> info = new HashMap<>();
            info.put("name", file.getFileName().toString());
            info.put("url", url);
            info.put("size", Files.read(url).length);
            BeforeUploadEvent before = new BeforeUploadEvent(control, new ArrayList<>(Collections.singletonList(info)));
            listeners.forEach(l -> l.beforeUpload(before));
            if (!before.isCancel()) {
                UploadEvent e = new UploadEvent(control, new Object[] {url}, control.getKey());
                listeners.forEach(l -> l.upload(e));
                listeners.forEach(l -> l.afterUpload(e));
            }
        } else if (step.containsKey("query")) {
            ((kd.bos.mvc.report.ReportView) view).query(step.getJSONArray("filtergrid"));
        } else if (step.containsKey("exportreport")) {
            ((kd.bos.mvc.report.ReportView) view).exportData();
        } else if (step.containsKey("filtergridf7")) {
            ((kd.bos.form.control.FilterGrid) view.getControl(step.getString("control"))).filterF7(step.getString("filtergridf7"));
        } else if (step.containsKey("viewdetail")) {
            viewDetail(view, step.getString("viewdetail"));
        } else if (step.containsKey("selectRows")) {
            int[] rows = step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            Control control = view.getControl(step.getString("selectRows"));
            if (control instanceof BillList) {
                // the user's ticks in a list embedded in the form: its row click listeners hear them
                ((BillList) control).selectRows(rows);
                ((BillList) control).select(new ArrayList<>(List.of(((BillList) control).getSelectedRows().getPrimaryKeyValues())));
            } else {
                ((EntryGrid) control).selectRows(rows);
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step.toJSONString());
        }
    }
}
