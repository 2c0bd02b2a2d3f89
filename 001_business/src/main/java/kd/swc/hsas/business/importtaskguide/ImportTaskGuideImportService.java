/*
 * Reads an uploaded workbook from the attachment file service and checks that its first row
 * matches the template headers in order. Each later non-blank row becomes a JSON object keyed by
 * column key, with per-cell validation errors joined into an errormsg field. All rows are stored,
 * together with the task type, org and task name, in the app cache under pageId_importTaskId. The
 * caller gets back that key and the row count to continue the import. getHeads is shared with the
 * export service, so the downloaded template always passes the header check.
 */
package kd.swc.hsas.business.importtaskguide;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Parses an uploaded import task file against the task's template, checks each row and keeps the
 * rows in the app cache for the import that follows.
 */
public class ImportTaskGuideImportService {

    /** The fixed columns before the template items: key and header. */
    static final String[][] FIXED_COLUMNS = {{"empnumber", "工号"}, {"empname", "姓名"}, {"filenumber", "档案编号"}};

    private final String url;
    private final Long importTaskId;
    private final Long migrationtplId;

    public ImportTaskGuideImportService(String url, Long importTaskId, Long migrationtplId) {
        this.url = url;
        this.importTaskId = importTaskId;
        this.migrationtplId = migrationtplId;
    }

    /** The headers of the template file: the fixed columns, then one a template item. */
    static List<Map<String, String>> getHeads(Long migrationtplId, Long importTaskId) {
        // Fixed columns carry only key and name. Only template items have datatypeid, so
        // checkValue never type-checks the fixed columns.
        List<Map<String, String>> heads = new ArrayList<>(10);
        for (String[] column : FIXED_COLUMNS) {
            Map<String, String> head = new HashMap<>(4);
            head.put("key", column[0]);
            // The resource key is built from the column key, for example
            // ImportTaskGuideImportService_empnumber. The Chinese text is the default value.
            head.put("name", ResManager.loadKDString(column[1], "ImportTaskGuideImportService_" + column[0], "swc-hsas-business", new Object[0]));
            heads.add(head);
        }
        heads.addAll(ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId));
        return heads;
    }

    public Map<String, String> parseAndCheckExcelData(String writeTaskType, Long orgId, String pageId, String importTaskName) {
        List<Map<String, String>> heads = getHeads(migrationtplId, importTaskId);
        JSONArray rows = new JSONArray();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            // Only the first sheet is read.
            Sheet sheet = book.getSheetAt(0);
            Row headRow = sheet.getRow(0);
            for (int i = 0; i < heads.size(); i++) {
                String name = heads.get(i).get("name");
                // Headers are compared by position and localized name. A missing first row or any
                // mismatch stops the whole parse. For example, a wrong second column gives
                // "第2列应为…", because i + 1 makes the count 1-based.
                if (headRow == null || !name.equals(getCellText(headRow.getCell(i)))) {
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}列应为“{1}”。",
                        "ImportTaskGuideImportService_0", "swc-hsas-business", new Object[0]), i + 1, name));
                }
            }
            // getLastRowNum is 0-based and inclusive, so data runs from index 1 through the last
            // row. Rows that are physically absent are skipped.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                // The true flag makes fastjson keep insertion order, so keys follow the column
                // order.
                JSONObject data = new JSONObject(true);
                List<String> errors = new ArrayList<>(4);
                // Cells beyond the header count are ignored.
                for (int i = 0; i < heads.size(); i++) {
                    String value = getCellText(row.getCell(i));
                    data.put(heads.get(i).get("key"), value);
                    String error = checkValue(heads.get(i), value);
                    if (error != null) {
                        errors.add(error);
                    }
                }
                // A row whose cells are all empty is dropped even though it produced the
                // empty-employee-number error. Blank formatted rows therefore add nothing to the
                // count.
                if (data.values().stream().allMatch(v -> SWCStringUtils.isEmpty((String) v))) {
                    continue;
                }
                // Sheet index 1 becomes rownum 2, matching the spreadsheet's own numbering. Rows
                // with errors are kept, and errormsg is empty when a row has none.
                data.put("rownum", r + 1);
                data.put("errormsg", String.join("；", errors));
                rows.add(data);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // With pageId p1 and task 100 the key is p1_100. The caller reads the rows back with it.
        String cacheKey = pageId + "_" + importTaskId;
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        // All rows are stored as a single JSON string, and orgId is stored as a Long.
        appCache.put("rows", rows.toJSONString());
        appCache.put("writetasktype", writeTaskType);
        appCache.put("orgId", orgId);
        appCache.put("importTaskName", importTaskName);
        Map<String, String> result = new HashMap<>(2);
        // The count includes rows that carry errors.
        result.put("totalCount", String.valueOf(rows.size()));
        result.put("cacheKey", cacheKey);
        return result;
    }

    /** The error of a cell: an empty number, a number or date item that does not parse; else null. */
    private String checkValue(Map<String, String> head, String value) {
        String name = head.get("name");
        // Employee number is the only required column. Any other empty cell passes.
        if ("empnumber".equals(head.get("key")) && SWCStringUtils.isEmpty(value)) {
            return MessageFormat.format(ResManager.loadKDString("“{0}”不能为空", "ImportTaskGuideImportService_1",
                "swc-hsas-business", new Object[0]), name);
        }
        if (SWCStringUtils.isEmpty(value)) {
            return null;
        }
        String dataType = head.get("datatypeid");
        try {
            // Codes 1010 and 1020 must parse as BigDecimal, so "12.5" passes and "12,5" fails.
            // Code 1050 must parse with pattern yyyy-MM-dd. Other codes are not checked.
            if ("1010".equals(dataType) || "1020".equals(dataType)) {
                new BigDecimal(value);
            } else if ("1050".equals(dataType)) {
                SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
            }
        } catch (NumberFormatException | ParseException e) {
            return MessageFormat.format(ResManager.loadKDString("“{0}”格式不正确", "ImportTaskGuideImportService_2",
                "swc-hsas-business", new Object[0]), name);
        }
        return null;
    }

    private String getCellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        // Date-formatted numeric cells become yyyy-MM-dd so they pass the date check. Other cells
        // give their trimmed display text. No formula evaluator is passed, so formula cells come
        // back as formula text.
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return SWCDateTimeUtils.format(cell.getDateCellValue(), "yyyy-MM-dd");
        }
        return new DataFormatter().formatCellValue(cell).trim();
    }
}
