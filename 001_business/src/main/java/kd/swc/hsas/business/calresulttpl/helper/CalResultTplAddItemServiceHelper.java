/*
 * Finds the result templates a payroll group can use when adding items, applying group, effective
 * date, status and enable filters together.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算结果模板
 */
public class CalResultTplAddItemServiceHelper {

    /**
     * 薪资核算组下已审核、已启用且已生效的薪资明细结果模板
     */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        // bsed must not be later than today's date as returned by getDateWithoutMinTs, so
        // templates effective from a future date are left out.
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        // Status C and enable 1 are both required; each returned row carries only id, name and
        // isdefault.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return new SWCDataServiceHelper("hsas_calresulttpl").queryOriginalCollection("id,name,isdefault", new QFilter[] {filter});
    }
}
