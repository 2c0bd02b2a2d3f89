// Replacement for the shared payroll library's history base data helper: current records and their versions.
package kd.swc.hsbp.business.historynew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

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

    /**
     * New time versions of history base data: the business object's (boid) current values are kept as a
     * history version ending the day before the new one starts, and the business object takes the new values.
     */
    public static void saveTimeVersion(DynamicObject[] versions, boolean isAudit) {
        for (DynamicObject version : versions) {
            String entity = version.getDynamicObjectType().getName();
            long boid = version.getLong("boid") == 0L ? version.getLong("id") : version.getLong("boid");
            DynamicObject current = BusinessDataServiceHelper.loadSingle(boid, entity);
            if (current != null) {
                DynamicObject old = BusinessDataServiceHelper.newDynamicObject(entity);
                current.getDynamicObjectType().getProperties().forEach(p -> old.set(p.getName(), current.get(p.getName())));
                old.set("id", ORM.create().genLongId(entity));
                old.set("boid", boid);
                old.set("iscurrentversion", Boolean.FALSE);
                old.set("bsled", SWCDateTimeUtils.dayBefore(version.getDate("bsed")));
                new SWCDataServiceHelper(entity).saveOne(old);
            }
            version.set("id", boid);
            version.set("boid", boid);
            version.set("iscurrentversion", Boolean.TRUE);
            new SWCDataServiceHelper(entity).saveOne(version);
        }
    }
}
