/*
 * Turns imported rows into DynamicObjects of the main entity and stores each one back on its row
 * under the entity name. Every row field that matches an entity property is copied. Basedata
 * fields given as JSON objects go through findRef. findRef queries the referenced entity with one
 * equality filter per JSON key. When nothing matches, it builds an unsaved empty object that holds
 * the imported keys.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 导入数据组装为实体数据
 */
public class SalaryFileImportDataConvert2DyObj {

    /**
     * 每行的导入数据组装为主实体数据；引用字段按导入的编码、名称等查找，找不到时保留导入的值供后续校验
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfoList, ImportLogger logger) {
        for (ImportRowEntity rowInfo : rowInfoList) {
            DynamicObject dyobj = new DynamicObject(mainEntityType);
            for (Map.Entry<String, Object> entry : rowInfo.getData().entrySet()) {
                IDataEntityProperty property = mainEntityType.getProperty(entry.getKey());
                // Keys that are not properties of the entity, and null values, are skipped, so
                // those properties stay unset on the new object.
                if (property == null || entry.getValue() == null) {
                    continue;
                }
                Object value = entry.getValue();
                if (property instanceof BasedataProp && value instanceof JSONObject) {
                    value = findRef(((BasedataProp) property).getBaseEntityId(), (JSONObject) value);
                }
                dyobj.set(entry.getKey(), value);
            }
            rowInfo.putEntityDyobj(mainEntityType.getName(), dyobj);
        }
    }

    private static DynamicObject findRef(String entityId, JSONObject keys) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        List<QFilter> filters = new ArrayList<>(keys.size());
        // All keys are combined with AND, so {number, name} matches only a record where both
        // fields are equal.
        keys.forEach((key, value) -> filters.add(new QFilter(key, "=", value)));
        DynamicObject ref = helper.queryOne(filters.toArray(new QFilter[0]));
        if (ref == null) {
            ref = helper.generateEmptyDynamicObject();
            // The fallback object carries the imported values, so a reference that was not found
            // is still visible to later checks.
            keys.forEach(ref::set);
        }
        return ref;
    }
}
