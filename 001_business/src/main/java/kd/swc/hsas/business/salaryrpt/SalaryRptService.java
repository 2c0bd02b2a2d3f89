package kd.swc.hsas.business.salaryrpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资报表服务
 */
public class SalaryRptService {

    /**
     * 复制报表显示方案供指定表单使用，副本的来源方案为原方案
     */
    public static DynamicObject copyDisplayScheme(Long schemeId, String formId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        DynamicObject source = helper.loadSingle(schemeId);
        DynamicObject copy = helper.generateEmptyDynamicObject();
        copyValues(source, copy);
        copy.set("sourceid", schemeId);
        copy.set("formid", formId);
        helper.saveOne(copy);
        return copy;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(p.getName());
            if ("id".equals(p.getName())) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew());
                }
            } else {
                target.set(p.getName(), value);
            }
        }
    }
}
