// Replacement for the shared payroll library's report display service: a report's type and field nodes from its
// configuration record (hsbp_rpttype, one a report form: query and permission entities, column width, field nodes).
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public class RptDisplayService {
    private static DynamicObject rptType(String formId) {
        return new SWCDataServiceHelper("hsbp_rpttype").queryOne(new QFilter[] {new QFilter("number", "=", formId)});
    }

    public static RptTypeVo getRptTypeVo(String formId) {
        DynamicObject type = rptType(formId);
        RptTypeVo vo = new RptTypeVo();
        vo.setQueryEntityNum(type.getString("queryentity"));
        vo.setPermEntityNum(type.getString("permentity"));
        return vo;
    }

    /** The field nodes shown on the report's "more filters" tab. */
    public static List<RptShowNodeVo> getMoreFilterNodes(String formId) {
        List<RptShowNodeVo> nodes = new ArrayList<>();
        for (DynamicObject row : rptType(formId).getDynamicObjectCollection("nodeentry")) {
            if (row.getBoolean("ismorefilter")) {
                RptShowNodeVo vo = new RptShowNodeVo();
                vo.setNumber(row.getString("fieldvalue"));
                vo.setName(row.getString("fieldname"));
                String moreFilterName = row.getString("morefiltername");
                vo.setMoreFilterName(moreFilterName == null || moreFilterName.isEmpty() ? null : moreFilterName);
                nodes.add(vo);
            }
        }
        return nodes;
    }

    public static int getDefaultColWidth(String formId) {
        return rptType(formId).getInt("colwidth");
    }

    /** The fixed columns every new scheme of the report starts with. */
    public static List<RptDisplayColumnEntity> getFixColumns(String formId) {
        List<RptDisplayColumnEntity> columns = new ArrayList<>();
        for (DynamicObject row : rptType(formId).getDynamicObjectCollection("nodeentry")) {
            if (row.getBoolean("isfixcolumn")) {
                columns.add(column(row));
            }
        }
        return columns;
    }

    /** The report's dimension fields under their group nodes, in the configuration's order. */
    public static List<RptDisplayColumnEntity> getRptDisplayColumnEntity(String formId) {
        Map<String, RptDisplayColumnEntity> groups = new LinkedHashMap<>();
        for (DynamicObject row : rptType(formId).getDynamicObjectCollection("nodeentry")) {
            if (!"1".equals(row.getString("isdimension"))) {
                continue;
            }
            RptDisplayColumnEntity group = groups.computeIfAbsent(row.getString("groupname"), name -> {
                RptDisplayColumnEntity g = new RptDisplayColumnEntity();
                g.setFieldValue("group" + groups.size());
                g.setFieldName(name);
                g.addCustomParam("isdimension", "1");
                return g;
            });
            group.getChildren().add(column(row));
        }
        return new ArrayList<>(groups.values());
    }

    private static RptDisplayColumnEntity column(DynamicObject row) {
        RptDisplayColumnEntity column = new RptDisplayColumnEntity();
        column.setFieldValue(row.getString("fieldvalue"));
        column.setFieldName(row.getString("fieldname"));
        column.addCustomParam("isdimension", row.getString("isdimension"));
        column.addCustomParam("fieldalias", row.getString("fieldalias"));
        return column;
    }
}
