// Replacement for the shared payroll library's helper for the columns of an entry grid in import templates:
// the columns a form declares ("gridcolumns" in its metadata) or its plug-ins build at runtime, their head
// rows and captions.
package kd.swc.hsbp.business.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Metadata;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public class SWCExportEntryHelper {
    /**
     * The view's control metas: {"metas": {entry key: {"columns": [{key, caption, mustInput, columns}...]}}}, from
     * the form's metadata and the runtime grid columns its plug-ins give ({"id": entry key, "columns": [...]}).
     */
    public static Map<String, Object> invokeLoadCustomControlMetas(IFormView view) {
        Map<String, Object> metas = new HashMap<>();
        JSONObject grids = Metadata.raw(view.getFormId()).getJSONObject("gridcolumns");
        if (grids != null) {
            for (String entryKey : grids.keySet()) {
                Map<String, Object> grid = new HashMap<>();
                grid.put("columns", grids.getJSONArray(entryKey).toJavaList(Map.class));
                metas.put(entryKey, grid);
            }
        }
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        ((FormView) view).fire(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).loadCustomControlMetas(args);
            }
        });
        for (Map<String, Object> item : args.getItems()) {
            if (item.get("columns") != null) {
                Map<String, Object> grid = new HashMap<>();
                grid.put("columns", item.get("columns"));
                metas.put(String.valueOf(item.get("id")), grid);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("metas", metas);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getEntryColumnsFromMeta(Map<String, Object> metas, String entryKey) {
        Map<String, Object> grid = (Map<String, Object>) metas.get(entryKey);
        return grid == null ? new ArrayList<>() : (List<Map<String, Object>>) grid.get("columns");
    }

    @SuppressWarnings("unchecked")
    public static EntryColumnWrapper convertToEntryColumnInfo(List<Map<String, Object>> columns) {
        EntryColumnWrapper wrapper = new EntryColumnWrapper();
        for (Map<String, Object> column : columns) {
            EntryColumnContainer c = new EntryColumnContainer();
            c.setKey((String) column.get("key"));
            c.setCaption((String) column.get("caption"));
            c.setMustInput(Boolean.TRUE.equals(column.get("mustInput")));
            if (column.get("columns") != null) {
                c.setChildren(convertToEntryColumnInfo((List<Map<String, Object>>) column.get("columns")).getContainers());
            }
            wrapper.getContainers().add(c);
        }
        return wrapper;
    }

    public static EntryColumnWrapper readEntryColumnInfo(IFormView view, String entryKey) {
        @SuppressWarnings("unchecked")
        Map<String, Object> metas = (Map<String, Object>) invokeLoadCustomControlMetas(view).get("metas");
        return convertToEntryColumnInfo(getEntryColumnsFromMeta(metas, entryKey));
    }

    /** Drops the columns (and groups) with those keys, at every level. */
    public static void removeIgnoreColumn(List<EntryColumnContainer> containers, Set<String> ignoreKeys) {
        containers.removeIf(c -> ignoreKeys.contains(c.getKey()));
        containers.forEach(c -> removeIgnoreColumn(c.getChildren(), ignoreKeys));
    }

    /** Rows of the head: one a level of column groups. */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        int height = 0;
        for (EntryColumnContainer c : containers) {
            height = Math.max(height, 1 + calcSheetHeadHeight(c.getChildren()));
        }
        return height;
    }

    /** The field columns (leaves) in order: key -> (key, caption). */
    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = new LinkedHashMap<>();
        for (EntryColumnContainer c : containers) {
            if (c.getChildren().isEmpty()) {
                captions.put(c.getKey(), new KeyValue(c.getKey(), c.getCaption()));
            } else {
                captions.putAll(getEntryFieldCaptions(c.getChildren()));
            }
        }
        return captions;
    }

    /** Writes the captions into the head from (row, col): a group above its columns. Returns the columns used. */
    public static int fillSheetHeadArray(List<EntryColumnContainer> containers, String[][] head, int row, int col) {
        int start = col;
        for (EntryColumnContainer c : containers) {
            head[row][col] = c.getCaption();
            col += c.getChildren().isEmpty() ? 1 : fillSheetHeadArray(c.getChildren(), head, row + 1, col);
        }
        return col - start;
    }
}
