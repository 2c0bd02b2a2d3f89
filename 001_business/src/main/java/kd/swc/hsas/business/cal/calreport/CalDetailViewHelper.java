/*
 * Reads calculation-detail rows and calculation-person statuses through data service helpers, and
 * returns the raw dynamic objects to callers. One helper bound to the detail entity is held per
 * instance and reused, while the person entity gets a new helper on each call.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算记录详细表
 */
public class CalDetailViewHelper {

    private final SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_caldetail");

    /**
     * 核算记录详细表中的核算人员
     */
    public DynamicObject[] getCalPersonIds(List<QFilter> filters) {
        // The filter list is copied into an array, so an empty list becomes a zero-length filter
        // array.
        return detailHelper.queryOriginalArray("calpersonid", filters.toArray(new QFilter[0]));
    }

    /**
     * 核算人员与其核算状态
     */
    public DynamicObject[] getCalPersonAndStatusRelations(QFilter filter) {
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id,calstatus", new QFilter[] {filter});
    }

    public DynamicObject getCalReportInfoById(long id) {
        return detailHelper.queryOriginalOne("id,calpersonid", id);
    }
}
