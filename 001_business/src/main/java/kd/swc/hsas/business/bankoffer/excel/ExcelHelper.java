/*
 * Writes one sheet of a bank offer export into a workbook: the template's head rows with their
 * alignment, then a row of field names, then one row per data map, with optional column
 * auto-sizing. A cancel flag cached per export record is checked first. A cancel, or a runtime
 * error while writing, counts every data row as failed in the ExportResult instead of throwing.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.List;
import java.util.Map;

import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 报盘数据写入工作簿：表头行、字段名称行，再每条明细一行
 */
public class ExcelHelper {

    /**
     * Data columns follow the order of fields, while head cells from WorkbookInfo may sit in any
     * column.
     */
    public static void writeData(Workbook wb, WorkbookInfo info, PageBatchDataProvider provider, ExportResult result,
        List<BankOfferExportFiledDTO> fields, String recordId, boolean autoSize) {
        List<Map<String, Object>> data = provider.getData();
        // 已取消的引出不再写数据
        Boolean isCancel = SWCAppCache.get(String.format("SWC_BANKOFFER_%s", recordId))
            .get(String.format("isCancel_%s", recordId), Boolean.class);
        if (Boolean.TRUE.equals(isCancel)) {
            result.addFailCount(data.size());
            return;
        }
        try {
            Sheet sheet = wb.createSheet(info.getSheetName());
            // Streaming sheets keep only a window of rows in memory, so columns must be tracked
            // before any row is written for autoSizeColumn to measure them later.
            if (autoSize && sheet instanceof SXSSFSheet) {
                ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
            }
            int rowNum = 0;
            // Head rows take the first sheet rows in order, and an empty cell list still produces
            // a blank row, which shifts every later row down by one.
            for (List<WorkbookInfo.HeadCell> cells : info.getHeadRows()) {
                Row row = sheet.createRow(rowNum++);
                for (WorkbookInfo.HeadCell cell : cells) {
                    row.createCell(cell.getCol()).setCellValue(cell.getText());
                    row.getCell(cell.getCol()).setCellStyle(alignStyle(wb, cell.getAlignment()));
                }
            }
            Row title = sheet.createRow(rowNum++);
            for (int col = 0; col < fields.size(); col++) {
                title.createCell(col).setCellValue(fields.get(col).getFieldName());
            }
            for (Map<String, Object> dataMap : data) {
                Row row = sheet.createRow(rowNum++);
                for (int col = 0; col < fields.size(); col++) {
                    BankOfferExportFiledDTO field = fields.get(col);
                    // Field source 1 means a fixed value from the field definition, repeated on
                    // every row. Otherwise the value is looked up in the data map by the selected
                    // field key, and a missing key or null value is written as an empty string.
                    Object value = "1".equals(field.getFieldSource()) ? field.getFieldValue() : dataMap.get(field.getFieldSelect());
                    // All values are written as text, so numbers and dates keep their toString
                    // form.
                    row.createCell(col).setCellValue(value == null ? "" : value.toString());
                }
            }
            if (autoSize) {
                for (int col = 0; col < fields.size(); col++) {
                    sheet.autoSizeColumn(col);
                }
            }
        } catch (RuntimeException e) {
            // A failure part-way leaves the rows already written in the sheet but still counts the
            // whole batch as failed.
            result.addFailCount(data.size());
        }
    }

    /**
     * 对齐方式：1 左，2 居中，3 右
     */
    private static CellStyle alignStyle(Workbook wb, String alignment) {
        CellStyle style = wb.createCellStyle();
        // Any other value, including null, falls back to left.
        style.setAlignment("2".equals(alignment) ? HorizontalAlignment.CENTER
            : "3".equals(alignment) ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);
        return style;
    }
}
