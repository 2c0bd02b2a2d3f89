// Replacement for the shared HR library's data service helper: the payroll library's helper on the store.
package kd.hr.hbp.business.servicehelper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HRBaseServiceHelper extends SWCDataServiceHelper {
    public HRBaseServiceHelper(String entityName) {
        super(entityName);
    }
}
