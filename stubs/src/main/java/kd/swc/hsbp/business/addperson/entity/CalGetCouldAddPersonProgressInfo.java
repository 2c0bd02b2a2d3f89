// Replacement for the shared payroll library's progress of fetching the salary files a task could add.
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;
import java.util.List;

public class CalGetCouldAddPersonProgressInfo {
    private int percent;
    private List<Long> fileIds;
    private Date startDate;
    private Date endDate;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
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
}
