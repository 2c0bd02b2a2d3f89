/*
 * Accumulates the number of failed rows during an export, and any positive count marks the whole
 * export as failed.
 */
package kd.swc.hsas.business.bankoffer.vo;

/**
 * 写入工作簿的结果：失败行数
 */
public class ExportResult {
    private int failCount;

    public ExportResult(int failCount) {
        this.failCount = failCount;
    }

    public void addFailCount(int count) {
        failCount += count;
    }

    public boolean isFailue() {
        return failCount > 0;
    }
}
