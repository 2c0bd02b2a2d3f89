// Replacement for the shared payroll library's cost allocation switch: an enabled cost allocation setting record.
package kd.swc.hsbp.business.cost;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostHelper {
    /** Cost allocation is on when a cost setting (pcs_costsetting) is enabled. */
    public static boolean isEnableCost() {
        return QueryServiceHelper.exists("pcs_costsetting", new QFilter("enable", "=", "1").toArray());
    }
}
