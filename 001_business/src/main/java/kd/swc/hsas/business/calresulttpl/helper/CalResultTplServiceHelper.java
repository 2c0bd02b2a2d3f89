/*
 * Reads and saves the default flag of calculation result templates, so that other defaults in the
 * same payroll groups can be found and updated together.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果模板服务
 */
public class CalResultTplServiceHelper {
    /**
     * One helper bound to hsas_calresulttpl serves both methods.
     */
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");

    /**
     * 这些薪资核算组下除当前模板外的默认模板
     */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTplId) {
        // Excludes the template being edited: for example, id 5 with groups [1, 2] returns other
        // default templates in group 1 or 2, but never template 5.
        QFilter filter = new QFilter("isdefault", "=", "1").and("id", "!=", calResultTplId)
            .and("payrollgroups.fbasedataid", "in", payRollGroupIds);
        return helper.query("id,isdefault", filter.toArray());
    }

    public void updateCalResultDefaultInfo(DynamicObject[] calResultTpls) {
        // Saves the passed template objects with whatever values the caller set on them.
        helper.update(calResultTpls);
    }
}
