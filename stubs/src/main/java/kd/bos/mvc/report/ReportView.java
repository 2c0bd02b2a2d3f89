// Stand-in for the platform's report view: a form view whose refresh runs the report's query.
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.runner.FormRunner;

public class ReportView extends FormView {
    public ReportView(FormRunner runner, FormShowParameter parameter, List<IFormPlugin> plugins, FormView parent) {
        super(runner, parameter, plugins, parent);
    }

    @Override
    public void refresh() {
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.getReportModel().setReportTaskResult(new ReportTaskResult());
        }
        journal().add(this, "refresh");
    }
}
