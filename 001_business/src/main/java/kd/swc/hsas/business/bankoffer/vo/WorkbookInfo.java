/*
 * Carries what the writer needs for one sheet: its name, the streaming row window and the head
 * rows as lists of positioned cells. The head-row list is mutable and exposed by its getter, and
 * builders fill it in place.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 报盘工作簿：表名、流式窗口行数和表头行（每行为若干单元格）
 */
public class WorkbookInfo {
    private String sheetName;
    private int rowAccessWindowSize;
    /**
     * Each inner list is one sheet row, and its cells may be sparse and in any column order.
     */
    private List<List<HeadCell>> headRows = new ArrayList<>(4);

    public WorkbookInfo(String sheetName, int rowAccessWindowSize) {
        this.sheetName = sheetName;
        this.rowAccessWindowSize = rowAccessWindowSize;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowAccessWindowSize() {
        return rowAccessWindowSize;
    }

    public List<List<HeadCell>> getHeadRows() {
        return headRows;
    }

    /**
     * 表头单元格：列号（从0起）、内容、对齐方式
     */
    public static class HeadCell {
        /**
         * Zero-based, as produced from the template's column letters.
         */
        private int col;
        private String text;
        private String alignment;

        public HeadCell(int col, String text, String alignment) {
            this.col = col;
            this.text = text;
            this.alignment = alignment;
        }

        public int getCol() {
            return col;
        }

        public String getText() {
            return text;
        }

        public String getAlignment() {
            return alignment;
        }
    }
}
