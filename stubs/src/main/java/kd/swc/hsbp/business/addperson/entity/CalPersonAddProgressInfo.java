// Replacement for the shared payroll library's progress of adding or updating calculation persons.
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;
import java.util.HashMap;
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
    private Integer fail;
    private Integer remain;
    private List<Long> fileIds;
    private final Map<Long, String> failMap = new HashMap<>();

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

    /** Persons that failed: those of the fail lists, else the count set. */
    public int getFail() {
        return failIds == null ? (fail == null ? 0 : fail) : failIds.values().stream().mapToInt(List::size).sum();
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getSuccess() {
        return finish - getFail();
    }

    public int getRemain() {
        return remain == null ? total - finish : remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    /** The reason of each salary file that could not be added. */
    public Map<Long, String> getFailMap() {
        return failMap;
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
