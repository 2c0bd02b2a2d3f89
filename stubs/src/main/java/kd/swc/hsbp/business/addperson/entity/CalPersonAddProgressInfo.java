// Replacement for the shared payroll library's progress of adding or updating calculation persons.
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalPersonAddProgressInfo {
    private int total;
    private int finish;
    private int status;
    private Map<String, List<Long>> failIds;
    private Date startDate;
    private Date endDate;
    private boolean showInProgress = true;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    /** Persons that failed: those of the fail lists. */
    public int getFail() {
        return failIds == null ? 0 : failIds.values().stream().mapToInt(List::size).sum();
    }

    public int getSuccess() {
        return finish - getFail();
    }

    public int getRemain() {
        return total - finish;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, List<Long>> getFailIds() {
        return failIds;
    }

    public void setFailIds(Map<String, List<Long>> failIds) {
        this.failIds = failIds;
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
