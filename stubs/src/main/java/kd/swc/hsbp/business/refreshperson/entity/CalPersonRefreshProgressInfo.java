// Replacement for the shared payroll library's progress of collecting a task's refresh list.
package kd.swc.hsbp.business.refreshperson.entity;

import java.util.Date;
import java.util.List;

public class CalPersonRefreshProgressInfo {
    private int progress;
    private List<Long> addIds;
    private List<Long> updateIds;
    private List<Long> delIds;
    private Date startDate;
    private Date endDate;
    private boolean showInProgress = true;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(List<Long> addIds) {
        this.addIds = addIds;
    }

    public List<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(List<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public List<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(List<Long> delIds) {
        this.delIds = delIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }
}
