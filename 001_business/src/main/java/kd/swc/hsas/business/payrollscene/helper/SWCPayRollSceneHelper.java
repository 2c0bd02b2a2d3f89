/*
 * Reads the ids of calculation style records that match a caller's filter. It loads only the id
 * field and returns the ids as an Object array of Longs.
 */
package kd.swc.hsas.business.payrollscene.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Payroll scene queries.
 */
public class SWCPayRollSceneHelper {

    /** The ids of the calculation styles that pass the filter. */
    public static Object[] getValidCalSalaryStyleIdArr(QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalcstyle");
        DynamicObject[] styles = helper.queryOriginalArray("id", new QFilter[] {filter});
        Object[] ids = new Object[styles.length];
        for (int i = 0; i < styles.length; i++) {
            // Each id is boxed as a Long. No match gives an empty array.
            ids[i] = styles[i].getLong("id");
        }
        return ids;
    }
}
