// Stand-in for the platform's report list model: the result of the last query, once the report refreshed.
package kd.bos.report;

import kd.bos.entity.report.ReportTaskResult;

public class AbstractReportListModel {
    private ReportTaskResult reportTaskResult;

    public ReportTaskResult getReportTaskResult() {
        return reportTaskResult;
    }

    public void setReportTaskResult(ReportTaskResult reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }
}
