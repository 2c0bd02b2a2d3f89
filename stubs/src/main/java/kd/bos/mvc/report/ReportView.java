// Stand-in for the platform's report view: a form view whose refresh runs the report's query.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.runner.Metadata;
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
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ReportView(FormRunner runner, FormShowParameter parameter, List<IFormPlugin> plugins, FormView parent) {
        super(runner, parameter, plugins, parent);
    }

    @Override
    public void refresh() {
        // Unlike the platform's report view, whose refresh runs the report's query again, this
        // stub's refresh runs no query: it only gives the list's model a new, empty task result
        // and records the call in the journal, so rows come only from query.
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.getReportModel().setReportTaskResult(new ReportTaskResult());
        }
        journal().add(this, "refresh");
    }

    /** The user's query: the filter panel's values as the filter and the filter grid's conditions ([field, op, value])
     * as its common filter, the plug-ins' verifyQuery and beforeQuery, then the query's parameters in the journal
     * (stand-in internals). */
    public ReportQueryParam query(com.alibaba.fastjson.JSONArray filterGrid) {
        ReportQueryParam param = new ReportQueryParam();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                param.getFilter().addFilterItem(p.getName(), getModel().getValue(p.getName()));
            }
        }
        for (int i = 0; filterGrid != null && i < filterGrid.size(); i++) {
            com.alibaba.fastjson.JSONArray c = filterGrid.getJSONArray(i);
            param.getFilter().getCommFilter().add(new kd.bos.orm.query.QFilter(c.getString(0), c.getString(1), c.get(2)));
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
        String dataPlugin = Metadata.raw(getFormId()).getString("query");
        if (dataPlugin != null) {
            rows = rows(dataPlugin, param);
            List<Object> shown = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                Map<String, Object> cells = new LinkedHashMap<>();
                for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                    ReportColumn column = new ReportColumn();
                    column.setFieldKey(p.getName());
                    PackageDataEvent e = new PackageDataEvent(column, row, i, row.get(p.getName()));
                    fire(x -> {
                        if (x instanceof AbstractReportFormPlugin) {
                            ((AbstractReportFormPlugin) x).packageData(e);
                        }
                    });
                    cells.put(p.getName(), FormRunner.plain(e.getFormatValue()));
                }
                shown.add(cells);
            }
            journal().add(this, "report", "rows", shown);
        }
        return param;
    }

    /** The query plug-in's rows as data objects, one property a field. */
    private static DynamicObjectCollection rows(String dataPlugin, ReportQueryParam param) {
        DataSet ds;
        try {
            ds = ((AbstractReportListDataPlugin) Class.forName(dataPlugin).getDeclaredConstructor().newInstance()).query(param, null);
        } catch (Throwable e) {
            throw new IllegalStateException(dataPlugin, e);
        }
        DynamicObjectType type = new DynamicObjectType("report");
        String[] names = ds.getRowMeta().getFieldNames();
        for (String name : names) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class, null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject row = new DynamicObject(type);
            for (String name : names) {
                row.set(name, r.get(name));
            }
            out.add(row);
        }
        return out;
    }

    /** Export of the last query's rows: the plug-ins' preProcessExportData and the filter text (stand-in internals);
     * the filter text is each filled filter field's caption (the metadata's "captions") and value. */
    public void exportData() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).preProcessExportData(columns, rows, new NumberFormatProvider());
            }
        });
        JSONObject captions = Metadata.raw(getFormId()).getJSONObject("captions");
        StringBuilder text = new StringBuilder();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            if (captions != null && captions.containsKey(item.getPropName()) && item.getValue() != null) {
                Object v = item.getValue();
                text.append(captions.getString(item.getPropName())).append("：")
                    .append(v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : FormRunner.plain(v)).append(";");
            }
        }
        FormatShowFilterEvent e = new FormatShowFilterEvent(this, queryParam.getFilter(), text.toString());
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).formatDisplayFilterField(e);
            }
        });
        journal().add(this, "export", "filter", e.getFormatedFilterString(), "rows", FormRunner.plain(rows));
    }

    /** The rows of the last query that ran (stand-in internals). */
    public DynamicObjectCollection rows() {
        return rows;
    }

    /** The parameters of the last query that ran. */
    public ReportQueryParam queryParam() {
        return queryParam;
    }
}
