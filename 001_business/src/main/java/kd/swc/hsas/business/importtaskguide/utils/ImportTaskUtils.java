/*
 * Works on import-task records through SWCDataServiceHelper. One method rewrites a task's status.
 * The other turns a migration template's entry rows into column headers (key, name, datatypeid).
 * The import and export services append these headers after their fixed columns, so each key here
 * names a field in the parsed rows.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Import task helpers: the task status and the template's item columns.
 */
public class ImportTaskUtils {

    public static void updateImportTaskStatus(Long importTaskId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        // The whole task record is loaded, changed in taskstatus only, and saved back.
        DynamicObject task = helper.queryOne(importTaskId);
        task.set("taskstatus", status);
        helper.updateOne(task);
    }

    /**
     * One header a template item: key (item type prefix ft/sl/bs/sp plus the item id), name and
     * datatypeid.
     */
    public static List<Map<String, String>> getColumnHeadList(Long migrationtplId, Long importTaskId) {
        List<Map<String, String>> columnHeadList = new ArrayList<>(10);
        DynamicObject tpl = new SWCDataServiceHelper("hsas_migrationtpl").queryOne(migrationtplId);
        // An unknown template id yields no item columns, leaving only the fixed columns.
        if (tpl == null) {
            return columnHeadList;
        }
        for (DynamicObject item : tpl.getDynamicObjectCollection("entryentity")) {
            Map<String, String> head = new HashMap<>(4);
            // For example, item type "1" with id 1001 gives key sl1001.
            head.put("key", getColumnPrefix(item.getString("itemtype")) + item.getLong("itemid"));
            head.put("name", item.getString("itemname"));
            // The data type id as text is what checkValue compares against its codes.
            head.put("datatypeid", String.valueOf(item.getLong("datatype")));
            columnHeadList.add(head);
        }
        return columnHeadList;
    }

    private static String getColumnPrefix(String itemType) {
        // Types other than "4", "1" and "3" map to "sp". A null itemType makes the String switch
        // throw NullPointerException.
        switch (itemType) {
            case "4":
                return "ft";
            case "1":
                return "sl";
            case "3":
                return "bs";
            default:
                return "sp";
        }
    }
}
