// Stand-in for the platform's batch import plug-in: the imported rows go to save in batches, and the
// import log they leave is the import's result.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected MainEntityType buildMainEntityType(Object option) {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    /** Captions of template columns that differ from the fields' own (none by default). */
    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    /**
     * Saves nothing and logs nothing in this stub; the platform's save stores the bills and
     * records each one's outcome in the log.
     */
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        return ApiResult.success(null);
    }

    /** The platform's import template for the bill form: its header fields, with the plug-in's captions. */
    public static Map<String, String> templateColumns(String pluginClass, String billFormId) throws ReflectiveOperationException {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.ctx = new ImportContext(billFormId, null);
        Map<String, String> columns = new LinkedHashMap<>();
        for (IDataEntityProperty p : plugin.buildMainEntityType(null).getProperties()) {
            if (!(p instanceof EntryProp)) {
                columns.put(p.getName(), p.getName());
            }
        }
        plugin.getOverrideFieldsConfig().forEach(i -> columns.put(i.getValue(), i.getCaption().getLocaleValue()));
        return columns;
    }

    /**
     * The platform's import of a file's rows (one bill a row, numbered from 1): the plug-in saves them in
     * batches; returns the counts, the messages by row and the rows handled apart.
     */
    public static Map<String, Object> importData(String pluginClass, String billFormId, Map<String, Object> option,
        List<JSONObject> rows) throws ReflectiveOperationException {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.ctx = new ImportContext(billFormId, option);
        ImportLogger logger = new ImportLogger();
        int size = plugin.isForceBatch() ? plugin.getBatchImportSize() : Math.max(rows.size(), 1);
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> bills = new ArrayList<>();
            for (int i = from; i < Math.min(from + size, rows.size()); i++) {
                bills.add(new ImportBillData(i + 1, i + 1, rows.get(i)));
            }
            plugin.save(bills, logger);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", logger.getTotal());
        result.put("failed", logger.getFailed());
        Map<String, List<String>> logs = new LinkedHashMap<>();
        logger.getLogCache().forEach((row, list) -> list.forEach(l -> logs.computeIfAbsent(String.valueOf(row), k -> new ArrayList<>()).add(l.getMessage())));
        result.put("logs", logs);
        List<Integer> delRows = new ArrayList<>();
        logger.getDelRows().forEach(r -> delRows.add(r[0]));
        result.put("delRows", delRows);
        return result;
    }
}
