// Replacement for the shared payroll library's report display scheme plug-in: the field tree, the scheme's columns
// (new schemes start with the default ones, "btnadd" adds the focused tree node's fields), the save check and the
// notice after a delete, each through the report's hooks.
package kd.swc.hsbp.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.constants.RptDisplayConstants;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public abstract class AbstractRptDisplayPlugin extends AbstractFormPlugin implements RptDisplayConstants {
    public abstract List<RptDisplayColumnEntity> getLeftTreeDataList();

    public abstract Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData);

    public abstract boolean beforeAddColumns(List<RptDisplayColumnEntity> entities);

    public abstract List<RptDisplayColumnEntity> getDefaultColumns();

    public abstract boolean beforeDoSaveOperation();

    public abstract String getReportFormId();

    public abstract void afterDeleteDisplaySchema(String schemaId);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnadd");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("reportformid", getReportFormId());
        addColumns(getDefaultColumns());
    }

    @Override
    public void afterBindData(EventObject e) {
        TreeView tree = getControl(TREE_VIEW);
        for (RptDisplayColumnEntity entity : getLeftTreeDataList()) {
            tree.addNode(treeNode(null, entity));
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnadd".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        TreeView tree = getControl(TREE_VIEW);
        RptDisplayColumnEntity node = find(getLeftTreeDataList(), tree.getTreeState().getFocusNodeId());
        if (node == null) {
            return;
        }
        List<RptDisplayColumnEntity> entities = new ArrayList<>();
        collect(node, entities);
        if (!beforeAddColumns(entities)) {
            return;
        }
        List<RptDisplayColumnEntity> leaves = new ArrayList<>();
        entities.stream().filter(x -> x.getChildren().isEmpty()).forEach(leaves::add);
        addColumns(leaves);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if ("save".equals(args.getOperateKey()) && !beforeDoSaveOperation()) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("delete".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            afterDeleteDisplaySchema(String.valueOf(getModel().getDataEntity().getPkValue()));
        }
    }

    /** One scheme row a column: its field, name, alias and the report's extra values. */
    protected void addColumns(List<RptDisplayColumnEntity> columns) {
        for (RptDisplayColumnEntity column : columns) {
            int row = getModel().createNewEntryRow(ENTRY_ENTITY);
            DynamicObject rowObj = getModel().getEntryEntity(ENTRY_ENTITY).get(row);
            rowObj.set("fieldvalue", column.getFieldValue());
            rowObj.set("fieldname", column.getFieldName());
            rowObj.set("fieldalias", column.getFieldValue());
            Map<String, Object> extend = getExtendFieldValue(column);
            if (extend != null) {
                extend.forEach((k, v) -> {
                    if (v != null && rowObj.containsProperty(k)) {
                        rowObj.set(k, v);
                    }
                });
            }
        }
    }

    private static TreeNode treeNode(String parentId, RptDisplayColumnEntity entity) {
        TreeNode node = new TreeNode(parentId, entity.getFieldValue(), entity.getFieldName());
        for (RptDisplayColumnEntity child : entity.getChildren()) {
            node.addChild(treeNode(entity.getFieldValue(), child));
        }
        return node;
    }

    private static RptDisplayColumnEntity find(List<RptDisplayColumnEntity> entities, String id) {
        for (RptDisplayColumnEntity entity : entities) {
            if (entity.getFieldValue().equals(id)) {
                return entity;
            }
            RptDisplayColumnEntity found = find(entity.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(RptDisplayColumnEntity entity, List<RptDisplayColumnEntity> out) {
        out.add(entity);
        entity.getChildren().forEach(c -> collect(c, out));
    }
}
