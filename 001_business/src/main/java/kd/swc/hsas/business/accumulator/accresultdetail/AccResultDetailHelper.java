/*
 * Reads accumulation result records by one filter and saves a list of them in a single
 * transaction.
 */
package kd.swc.hsas.business.accumulator.accresultdetail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加结果明细：查询与批量写入
 */
public class AccResultDetailHelper {
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");

    public DynamicObject[] getAccResultInfo(QFilter filter) {
        return helper.query("", new QFilter[] {filter});
    }

    /**
     * 在一个事务中保存全部累加结果，失败时回滚
     */
    public void batchWriteData(List<DynamicObject> dataList) {
        try (TXHandle tx = TX.required()) {
            // The transaction is marked for rollback before the exception is rethrown, so closing
            // the handle does not commit the failed save; an empty list still reaches save as an
            // empty array.
            try {
                helper.save(dataList.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
