/*
 * Carries one imported record through an import: its start and end rows, the parsed JSON data, the
 * DynamicObjects built from that data for each entity id, and the operation chosen for it. The row
 * numbers and data are fixed at construction, while the entity objects and operation are filled in
 * afterwards.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入的一行：所在行号、导入数据、按实体组装的数据与要执行的操作
 */
public class ImportRowEntity {

    private final int rowIndex;

    private final int endRowIndex;

    private final JSONObject data;

    /**
     * Holds one object per entity id; putting an id again replaces the earlier object, and
     * getEntityDyobj returns null for an id never put.
     */
    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);

    private String operation;

    public ImportRowEntity(int rowIndex, int endRowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.endRowIndex = endRowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public DynamicObject getEntityDyobj(String entityId) {
        return entityDyobjs.get(entityId);
    }

    public void putEntityDyobj(String entityId, DynamicObject dyobj) {
        entityDyobjs.put(entityId, dyobj);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
