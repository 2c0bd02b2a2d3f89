package kd.swc.hsas.business.cal.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算任务模板帮助类
 */
public class CalTaskNewTplHelper {
    /**
     * 核算任务模板在当前日期生效的版本，没有时返回 null
     */
    public static DynamicObject getTplV(long tplId) {
        Date today = SWCDateTimeUtils.getDayDate(new Date());
        QFilter filter = new QFilter("boid", "=", tplId).and("bsed", "<=", today)
            .and(new QFilter("bsled", ">=", today).or(QFilter.isNull("bsled")));
        DynamicObject[] versions = new SWCDataServiceHelper("hsas_caltasknewtpl").query("id", filter.toArray(), "bsed desc");
        return versions.length == 0 ? null : versions[0];
    }
}
