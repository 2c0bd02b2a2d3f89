// Replacement for the shared payroll library's tax calculation switch: the switch in the app cache
// (hsbs_tax_cal_param) when set, else the task's calculation rule.
package kd.swc.hsbp.business.taxservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class TaxCalServiceHelper {
    public static boolean getTaxCalEnableStatusByTaskId(Long taskId) {
        Map<?, ?> param = SWCAppCache.get("hsbs_tax_cal_param").get("hsbs_tax_cal_param", Map.class);
        if (param != null && param.get("enableTaxCal") != null) {
            return Boolean.TRUE.equals(param.get("enableTaxCal"));
        }
        DynamicObject task = QueryServiceHelper.queryOne("hsas_calpayrolltask", "calrulev.opentaxcal",
            new kd.bos.orm.query.QFilter("id", "=", taskId).toArray());
        String open = task == null ? null : task.getString("calrulev.opentaxcal");
        return open != null && !open.isEmpty() && !"0".equals(open);
    }

    public static Boolean getTaxCalEnableStatusByTask(DynamicObject task) {
        Map<?, ?> param = SWCAppCache.get("hsbs_tax_cal_param").get("hsbs_tax_cal_param", Map.class);
        if (param != null && param.get("enableTaxCal") != null) {
            return Boolean.TRUE.equals(param.get("enableTaxCal"));
        }
        DynamicObject calRule = task.getDynamicObject("calrulev");
        String open = calRule == null ? null : calRule.getString("opentaxcal");
        return open != null && !open.isEmpty() && !"0".equals(open);
    }
}
