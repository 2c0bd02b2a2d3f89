/*
 * Progress of a front-end business data export task: the total count, a progress value, the
 * completed count and a result URL. It is Serializable because TaskUtil stores it in an
 * application cache.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 前端业务数据（横表）引出任务的进度
 */
public class BizDataRecordExportProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int total;
    /**
     * A double set by the caller; no range is enforced here.
     */
    private double progress;
    private int complete;
    /**
     * Null until setUrl is called; TaskUtil's progress updates never set it.
     */
    private String url;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
