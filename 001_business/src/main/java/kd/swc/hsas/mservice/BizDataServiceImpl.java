/*
 * Tells whether a salary file has business data that was never consumed within its effective
 * period.
 */
package kd.swc.hsas.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据服务
 */
public class BizDataServiceImpl {

    /**
     * 档案在生效期间内是否有未被消费的非循环业务数据：{fileId, bsed, bsled} -> {isHasNotUseBizData}
     */
    public Map<String, Object> validateBizDataNotUse(Map<String, Object> param) {
        // Keeps rows of the given file that are non-cyclic and not consumed and whose biz date is
        // on or after bsed. The bound is inclusive, so a record dated exactly bsed counts.
        QFilter filter = new QFilter("salaryfile.id", "=", param.get("fileId")).and("iscycle", "=", Boolean.FALSE)
                .and("isconsumed", "=", Boolean.FALSE).and("bizdate", ">=", param.get("bsed"));
        Date bsled = (Date) param.get("bsled");
        // With no bsled the range has no upper end, so any unconsumed record from bsed onward
        // makes the answer true.
        if (bsled != null) {
            filter.and("bizdate", "<=", bsled);
        }
        // The answer is a one-entry map holding a single Boolean under isHasNotUseBizData.
        Map<String, Object> result = new HashMap<>(1);
        result.put("isHasNotUseBizData", new SWCDataServiceHelper("hsas_bizdata").isExists(new QFilter[]{filter}));
        return result;
    }
}
