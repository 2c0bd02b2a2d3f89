// Replacement for the shared payroll library's history base data helper: the version in force is the one
// whose history flag is "current" (iscurrentversion = true).
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    public static QFilter addHisVerFilter(QFilter filter) {
        return filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
    }
}
