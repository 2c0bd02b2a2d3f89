/*
 * Abstract base that a display-scheme plugin delegates to. Each abstract method answers one hook
 * of the scheme page, and the concrete report supplies the answer. Subclasses share the view, the
 * plugin and the report service through protected fields that this class never assigns itself. Two
 * helpers build tree content for subclasses: buildItemTreeNode turns grouped items into a
 * two-level tree, and setDefaultFieldValue stamps one column width over a whole subtree.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 薪酬报表显示方案处理器基类：显示方案插件的各个处理点由具体报表实现
 */
public abstract class SalaryReportSchemeBaseHandler {

    protected IFormView formView;

    protected AbstractRptDisplayPlugin formPlugin;

    protected SalaryRptService salaryRptService;

    public abstract List<RptDisplayColumnEntity> getLeftTreeDataList();

    public abstract Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData);

    public abstract boolean beforeAddColumns(List<RptDisplayColumnEntity> entities);

    public abstract List<RptDisplayColumnEntity> getDefaultColumns();

    public abstract boolean beforeDoSaveOperation();

    public abstract String getReportFormId();

    public abstract void afterDeleteDisplaySchema(String schemaId);

    /**
     * 按项目类型构建项目树节点：类型为分组节点，项目为其子节点
     */
    protected List<RptDisplayColumnEntity> buildItemTreeNode(Map<String, DynamicObjectCollection> itemMap,
        boolean isDimension) {
        // Type-node keys come from their position: the prefix plus the current list size gives
        // dimitemtype0, dimitemtype1 and so on, following the map's own iteration order.
        List<RptDisplayColumnEntity> typeNodes = new ArrayList<>(itemMap.size());
        String prefix = isDimension ? "dimitemtype" : "dataitemtype";
        for (Map.Entry<String, DynamicObjectCollection> itemTypeEntry : itemMap.entrySet()) {
            RptDisplayColumnEntity typeNode = new RptDisplayColumnEntity();
            typeNode.setFieldValue(prefix + typeNodes.size());
            typeNode.setFieldName(itemTypeEntry.getKey());
            // Both the group node and each of its items carry isdimension as the string 1 or 0, so
            // either level can tell dimension items from data items.
            typeNode.addCustomParam("isdimension", isDimension ? "1" : "0");
            for (DynamicObject itemDyn : itemTypeEntry.getValue()) {
                RptDisplayColumnEntity itemNode = new RptDisplayColumnEntity();
                // An item uses its number as value and its name as display text; an empty
                // collection leaves the type node with no children.
                itemNode.setFieldValue(itemDyn.getString("number"));
                itemNode.setFieldName(itemDyn.getString("name"));
                itemNode.addCustomParam("isdimension", isDimension ? "1" : "0");
                typeNode.getChildren().add(itemNode);
            }
            typeNodes.add(typeNode);
        }
        return typeNodes;
    }

    /**
     * 节点及其下级节点的默认列宽
     */
    protected void setDefaultFieldValue(RptDisplayColumnEntity node, int colWidth) {
        // Recursion gives every descendant the same width, down to the leaves.
        node.addCustomParam("columnwidth", colWidth);
        for (RptDisplayColumnEntity child : node.getChildren()) {
            setDefaultFieldValue(child, colWidth);
        }
    }
}
