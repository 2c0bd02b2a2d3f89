/*
 * Gives extensions the streaming sheet of a salary-detail result export right after the header is
 * written, with the task record, grid item details and header map. Only the row index can change,
 * so an extension that appends rows must move the index past them.
 */
package kd.sdk.swc.hsas.common.events.salarydetailresultexport;

import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 薪资明细结果表引出：表头写完后的事件，数据从当前行号开始写
 */
public class AfterBuildHeadEvent {
    private final SXSSFSheet sheet;
    private final DynamicObject taskInfo;
    private final Map<String, Map<String, Object>> gridItemInfo;
    private final Map<String, String> headers;
    /**
     * Index of the next free row; e.g. if the header fills rows 0 and 1 and an extension adds a
     * summary row at 2, it should set this to 3.
     */
    private int currRowIndex;

    public AfterBuildHeadEvent(SXSSFSheet sheet, DynamicObject taskInfo, Map<String, Map<String, Object>> gridItemInfo,
        Map<String, String> headers, int currRowIndex) {
        this.sheet = sheet;
        this.taskInfo = taskInfo;
        this.gridItemInfo = gridItemInfo;
        this.headers = headers;
        this.currRowIndex = currRowIndex;
    }

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public DynamicObject getTaskInfo() {
        return taskInfo;
    }

    public Map<String, Map<String, Object>> getGridItemInfo() {
        return gridItemInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getCurrRowIndex() {
        return currRowIndex;
    }

    public void setCurrRowIndex(int currRowIndex) {
        this.currRowIndex = currRowIndex;
    }
}
