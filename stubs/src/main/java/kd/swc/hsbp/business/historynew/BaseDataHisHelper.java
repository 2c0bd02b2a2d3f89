// Replacement for the shared payroll library's history base data helper: current records and their versions.
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    /** The page kind a history base data form is shown with: "his" for the history pages. */
    private static final String PAGE_TYPE = "pagetype";

    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.TRUE);
    }

    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.FALSE);
    }

    /** Only the current version of each history base data record. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    public static boolean isHisPage(IFormView view) {
        return "his".equals(view.getFormShowParameter().getCustomParam(PAGE_TYPE));
    }

    public static boolean isCurrPage(IFormView view) {
        return !isHisPage(view);
    }
}
