// Stand-in for the platform's report view: a form view whose refresh runs the report's query.
package kd.bos.mvc.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.runner.FormRunner;

public class ReportView extends FormView {
    private ReportQueryParam queryParam;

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

    /** The user's query: the filter panel's values as the filter, the plug-ins' verifyQuery and beforeQuery, then
     * the query's parameters in the journal (stand-in internals). */
    public ReportQueryParam query() {
        ReportQueryParam param = new ReportQueryParam();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                param.getFilter().addFilterItem(p.getName(), getModel().getValue(p.getName()));
            }
        }
        for (Object p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                journal().add(this, "query", "verified", false);
                return null;
            }
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        Map<String, Object> filter = new LinkedHashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            filter.put(item.getPropName(), FormRunner.plain(item.getValue()));
        }
        journal().add(this, "query", "filter", filter, "customParam", FormRunner.plain(new LinkedHashMap<>(param.getCustomParam())));
        queryParam = param;
        return param;
    }

    /** The parameters of the last query that ran. */
    public ReportQueryParam queryParam() {
        return queryParam;
    }
}
