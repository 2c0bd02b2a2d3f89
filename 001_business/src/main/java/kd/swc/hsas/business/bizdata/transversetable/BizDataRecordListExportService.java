/*
 * Exports horizontal business data records page by page. getExportHeaders fixes the column keys
 * and titles, and write2ExportHead writes the title row. getExportData turns one page of records
 * into maps keyed by those header keys, and write2ExportContent writes them under the title row.
 * The header map's insertion order is the column order in both writers, so callers must pass the
 * same map to each. Item values come from the non-recurring business data split out of each record
 * and are keyed by item number.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 前端业务数据（横表）引出：表头、按页取数、写入工作表
 */
public class BizDataRecordListExportService {
    private static final String MODULE_NAME = "swc-hsas-business";
    /**
     * Salary file paths read from each record; the same strings serve as header keys and as data
     * map keys.
     */
    private static final String[] FILE_FIELDS = {"salaryfile.number", "salaryfile.name", "salaryfile.employee.empnumber"};

    /**
     * 表头：序号、档案信息，再按分组的业务项（编码 -> 名称）
     */
    public Map<String, String> getExportHeaders(DynamicObjectCollection bizItemColl) {
        Map<String, String> headers = new LinkedHashMap<>(16);
        headers.put("fseq", ResManager.loadKDString("序号", "BizDataRecordListExportService_0", MODULE_NAME));
        headers.put(FILE_FIELDS[0], ResManager.loadKDString("档案编号", "BizDataRecordListExportService_1", MODULE_NAME));
        headers.put(FILE_FIELDS[1], ResManager.loadKDString("姓名", "BizDataRecordListExportService_2", MODULE_NAME));
        headers.put(FILE_FIELDS[2], ResManager.loadKDString("工号", "BizDataRecordListExportService_3", MODULE_NAME));
        for (DynamicObject bizItemEntryObj : bizItemColl) {
            DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
            // An item number repeated across entries keeps its first column position but takes the
            // last name.
            headers.put(bizItemObj.getString("number"), bizItemObj.getString("name"));
        }
        return headers;
    }

    public void write2ExportHead(SXSSFSheet sheet, Map<String, String> headers) {
        SXSSFRow row = sheet.createRow(0);
        int col = 0;
        for (String name : headers.values()) {
            row.createCell(col++).setCellValue(name);
        }
    }

    /**
     * 一页记录（按 id 排序）：表头各列的值
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Long bizItemGroupId, int pageIndex, Integer pageSize) {
        // Every matching record is queried on each call and sorted by id, and the page is then cut
        // out in memory.
        DynamicObject[] records = new SWCDataServiceHelper("hsas_bizdatarecord").query("id,salaryfile", filters, "id");
        // Page index is zero-based: with 25 records, size 10 and index 2, from is 20 and to is 25.
        // An index past the end gives from equal to to and an empty page.
        int from = Math.min(records.length, pageIndex * pageSize);
        int to = Math.min(records.length, from + pageSize);
        Map<Long, String> dataTypeMap = new HashMap<>(16);
        for (DynamicObject dataType : new BizDataRecordListHelper().getDataType()) {
            dataTypeMap.put(dataType.getLong("id"), dataType.getString("storagetype"));
        }
        List<Long> ids = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            ids.add(records[i].getLong("id"));
        }
        Map<String, Object> itemValues = new BizDataRecordListService().getItemValues(new java.util.HashSet<>(ids),
            dataTypeMap);
        List<Map<String, Object>> data = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            Map<String, Object> row = new HashMap<>(16);
            // Sequence numbers continue across pages, so index 2 of size 10 starts at 21.
            row.put("fseq", i + 1);
            for (String field : FILE_FIELDS) {
                row.put(field, records[i].get(field));
            }
            // Item values are keyed as record id#item number, so removing this record's prefix
            // leaves the item number, which matches the header key.
            String prefix = records[i].getLong("id") + "#";
            // Every item value of the page is scanned for each row.
            itemValues.forEach((key, value) -> {
                if (key.startsWith(prefix)) {
                    row.put(key.substring(prefix.length()), value);
                }
            });
            data.add(row);
        }
        return data;
    }

    /**
     * 从 startRow 行起写入；数值业务项按精度写为数字
     */
    public void write2ExportContent(SXSSFSheet sheet, int startRow, List<Map<String, Object>> data,
        Map<String, String> headers, Map<String, Map<String, Object>> bizItemDetailMap) {
        for (int i = 0; i < data.size(); i++) {
            SXSSFRow row = sheet.createRow(startRow + i);
            int col = 0;
            // Columns follow header order, so a key missing from the row leaves its cell created
            // but empty.
            for (String key : headers.keySet()) {
                SXSSFCell cell = row.createCell(col++);
                Object value = data.get(i).get(key);
                Map<String, Object> detail = bizItemDetailMap.get(key);
                if (value == null) {
                    continue;
                } else if (detail != null) {
                    // Items with an entry in the detail map are rounded half up to their scale and
                    // written as numbers, so 2.345 with scale 2 becomes 2.35. Their text must
                    // parse as a decimal.
                    cell.setCellValue(new BigDecimal(value.toString())
                        .setScale((Integer) detail.get("scale"), RoundingMode.HALF_UP).doubleValue());
                } else if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    // Dates are written as formatted text rather than as date cells.
                    cell.setCellValue(SWCDateTimeUtils.formatDate((Date) value));
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }
}
