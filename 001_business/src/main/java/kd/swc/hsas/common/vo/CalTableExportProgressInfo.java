/*
 * Adds a floatingTaskId to the export progress so that a calculation-result export can be tied to
 * its background task.
 */
package kd.swc.hsas.common.vo;

/**
 * 计算结果引出任务的进度，带后台任务标识
 */
public class CalTableExportProgressInfo extends BizDataRecordExportProgressInfo {
    private static final long serialVersionUID = 1L;
    private String floatingTaskId;

    public String getFloatingTaskId() {
        return floatingTaskId;
    }

    public void setFloatingTaskId(String floatingTaskId) {
        this.floatingTaskId = floatingTaskId;
    }
}
