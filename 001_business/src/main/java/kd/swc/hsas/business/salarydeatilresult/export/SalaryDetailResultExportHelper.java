/*
 * Writes a salary detail result sheet in three steps that callers run in order on one SXSSF sheet:
 * summary rows, one bold header row, then data rows, with row indexes passed between them. Header
 * and data take their column order from HeadMapToListMap over the headers map, so columns line up
 * only when the same map is passed to both. All three steps widen a shared columnWidthMap to the
 * largest width seen per column. Data-cell styles are cached under a key built from show type,
 * scale and currency sign, so a workbook gets one style per combination rather than one per cell.
 */
package kd.swc.hsas.business.salarydeatilresult.export;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资明细结果表引出：抬头、表头、数据行的写入与单元格格式
 */
public class SalaryDetailResultExportHelper {
    /** 列宽上限：写文件前列宽还会放大四倍，放大后不超过Excel的255个字符 */
    private static final int MAX_COLUMN_WIDTH = 255 * 256 / 4;

    /**
     * 抬头：核算任务、薪资核算组、期间、币别各一行（名称、值），返回最后一行的行号
     */
    public int writeAbstractRows(SXSSFSheet sheet, DynamicObject taskInfo, Map<Integer, Integer> columnWidthMap, int rowIndex) {
        // A null task field becomes an empty string below, so a task that lacks a group, period or
        // currency still writes its label row.
        String[][] rows = {
            {ResManager.loadKDString("核算任务", "SalaryDetailResultExportHelper_0", "swc-hsas-business"), taskInfo.getString("name")},
            {ResManager.loadKDString("薪资核算组", "SalaryDetailResultExportHelper_1", "swc-hsas-business"), taskInfo.getString("payrollgroupv.name")},
            {ResManager.loadKDString("期间", "SalaryDetailResultExportHelper_2", "swc-hsas-business"), taskInfo.getString("period.name")},
            {ResManager.loadKDString("币别", "SalaryDetailResultExportHelper_3", "swc-hsas-business"), taskInfo.getString("payrollgroupv.currency.name")}};
        for (String[] values : rows) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            for (int column = 0; column < values.length; column++) {
                String value = values[column] == null ? "" : values[column];
                row.createCell(column).setCellValue(value);
                // merge with Math::max keeps the widest value per column across every step that
                // shares the map.
                columnWidthMap.merge(column, getColumnWidth(value), Math::max);
            }
        }
        // rowIndex has already moved past the fourth row, so this returns the last row written:
        // starting at 0 it returns 3, and the caller must add one before writing the next row.
        return rowIndex - 1;
    }

    /**
     * 表头行，返回数据的起始行号
     */
    public int write2ExportHead(SXSSFSheet sheet, Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo,
        Map<Integer, Integer> columnWidthMap, int rowIndex) {
        // One bold, centred style is created per call and shared by every header cell in the row.
        CellStyle style = sheet.getWorkbook().createCellStyle();
        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        SXSSFRow row = sheet.createRow(rowIndex);
        List<Map<String, String>> headList = HeadMapToListMap(headers, gridItemInfo);
        for (int column = 0; column < headList.size(); column++) {
            String name = headList.get(column).get("name");
            SXSSFCell cell = row.createCell(column);
            cell.setCellValue(name);
            cell.setCellStyle(style);
            columnWidthMap.merge(column, getColumnWidth(name), Math::max);
        }
        // The header takes a single row, so data starts on the row right after it.
        return rowIndex + 1;
    }

    /**
     * 数据行从 rowIndex 起按表头顺序写入；sumTotal 时把数值、金额累计到 totalValMap
     */
    public void write2ExportContent(SXSSFSheet sheet, int rowIndex, Map<String, CellStyle> cellStyleMap,
        Map<String, Object> totalValMap, List<Map<String, Object>> data, Map<String, String> headers,
        Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, boolean sumTotal) {
        // Without a caller map, styles are cached only for this call; passing the same map across
        // calls lets pages written separately reuse styles.
        Map<String, CellStyle> styles = cellStyleMap == null ? new HashMap<>(16) : cellStyleMap;
        List<Map<String, String>> headList = HeadMapToListMap(headers, gridItemInfo);
        for (Map<String, Object> rowData : data) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            for (int column = 0; column < headList.size(); column++) {
                String key = headList.get(column).get("key");
                Object value = rowData.get(key);
                // A null value creates no cell at all, so that column stays blank and its width
                // and total are left unchanged.
                if (value == null) {
                    continue;
                }
                Map<String, Object> itemInfo = getItemInfo(gridItemInfo, key);
                // Keys with no item info, such as the fixed and person-list columns, are written
                // as text.
                String dataType = itemInfo == null ? SWCShowType.TEXT.getCode() : (String) itemInfo.get("showType");
                SXSSFCell cell = row.createCell(column);
                parseCellValue(cell, value, dataType);
                // The currency sign comes from the companion key_sign entry in the row; it only
                // affects the style key and the number format.
                String sign = (String) rowData.get(key + "_sign");
                String styleKey = getCellStyleKey(itemInfo, sign);
                CellStyle style = styles.get(styleKey);
                if (style == null) {
                    style = getDefaultCellStyle(itemInfo, sign, sheet.getWorkbook());
                    styles.put(styleKey, style);
                }
                cell.setCellStyle(style);
                // Width is taken from the raw value's string form rather than the formatted text:
                // BigDecimal 1234.5 counts 6 characters, giving (6+2)*256/4 = 512.
                columnWidthMap.merge(column, getColumnWidth(String.valueOf(value)), Math::max);
                // Only BigDecimal values are totalled, so even with sumTotal set, numbers of other
                // types and strings are not added.
                if (sumTotal && value instanceof BigDecimal) {
                    totalValMap.merge(key, value, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
            }
        }
    }

    /**
     * 表头转为按列顺序的 {key, name, dataType}，薪资项目带其数据类型
     */
    public List<Map<String, String>> HeadMapToListMap(Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo) {
        // Column order follows the headers map's iteration order, so a LinkedHashMap keeps the
        // intended order and the data rows depend on the same order.
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            Map<String, String> column = new HashMap<>(4);
            column.put("key", header.getKey());
            column.put("name", header.getValue());
            Map<String, Object> itemInfo = getItemInfo(gridItemInfo, header.getKey());
            column.put("dataType", itemInfo == null ? SWCShowType.TEXT.getCode() : (String) itemInfo.get("showType"));
            headList.add(column);
        }
        return headList;
    }

    /**
     * 列宽（1/256字符）：中文按两个字符计
     */
    public int getColumnWidth(String value) {
        int chars = 0;
        for (char c : value.toCharArray()) {
            // Any character above 0xFF, such as a CJK character, counts as two.
            chars += c > 0xFF ? 2 : 1;
        }
        // Two characters of padding are added before scaling: the header 姓名 counts 4, giving
        // (4+2)*256/4 = 384.
        return Math.min((chars + 2) * 256 / 4, MAX_COLUMN_WIDTH);
    }

    public void parseCellValue(SXSSFCell cell, Object value, String dataType) {
        if (SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            // Amounts and numbers are parsed through BigDecimal from their string form, so any
            // Number or numeric string becomes a double; a non-numeric value throws
            // NumberFormatException.
            cell.setCellValue(new BigDecimal(String.valueOf(value)).doubleValue());
        } else if (value instanceof Date) {
            // Dates are written as yyyy-MM-dd text, so Excel treats them as strings rather than
            // date cells.
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    public CellType getCellType(String dataType) {
        return SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)
            ? CellType.NUMERIC : CellType.STRING;
    }

    public static Map<String, Object> getItemInfo(Map<String, Map<String, Object>> gridItemInfo, String key) {
        // Returns null when there is no map or no entry for the key, and callers treat null as a
        // text column.
        return gridItemInfo == null ? null : gridItemInfo.get(key);
    }

    /**
     * 同一数据类型、精度与币别符号的单元格共用一个样式
     */
    public String getCellStyleKey(Map<String, Object> itemInfo, String sign) {
        if (itemInfo == null) {
            return SWCShowType.TEXT.getCode();
        }
        // An item with scale 2 and sign $ gets a key of its show type followed by _2_$; with no
        // sign the key ends in an underscore, so signed and unsigned cells get separate styles.
        return itemInfo.get("showType") + "_" + itemInfo.get("scale") + "_" + (sign == null ? "" : sign);
    }

    /**
     * 数值、金额按精度显示，金额有币别符号时带符号；文本左对齐
     */
    public CellStyle getDefaultCellStyle(Map<String, Object> itemInfo, String sign, Workbook wb) {
        CellStyle style = wb.createCellStyle();
        String showType = itemInfo == null ? SWCShowType.TEXT.getCode() : (String) itemInfo.get("showType");
        if (SWCShowType.AMOUNT.getCode().equals(showType) || SWCShowType.NUM.getCode().equals(showType)) {
            // A missing scale is treated as 0, so the value is shown as a whole number.
            int scale = itemInfo.get("scale") == null ? 0 : (Integer) itemInfo.get("scale");
            // Scale 2 gives #,##0.00, and scale 0 gives #,##0 with no decimal point.
            String format = scale > 0 ? "#,##0." + "0".repeat(scale) : "#,##0";
            if (SWCStringUtils.isNotEmpty(sign)) {
                // The sign is quoted so Excel shows it as literal text before the number: sign $
                // with scale 2 gives "$"#,##0.00. Both amount and number items take the sign when
                // one is passed.
                format = "\"" + sign + "\"" + format;
            }
            style.setDataFormat(wb.createDataFormat().getFormat(format));
            style.setAlignment(HorizontalAlignment.RIGHT);
        } else {
            style.setAlignment(HorizontalAlignment.LEFT);
        }
        return style;
    }
}
