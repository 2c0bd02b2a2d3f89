/*
 * Runs the queries that horizontal business data needs: one item group by id, every data type with
 * its storage type, and the non-recurring business data linked to given records. The business data
 * comes with all four value fields, so callers can pick one by storage type.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 前端业务数据（横表）的查询
 */
public class BizDataRecordListHelper {

    /**
     * 业务项分组及其分录中的业务项
     */
    public DynamicObject getBizItemInfoByBizItemGroupId(Long bizItemGroupId) {
        return new SWCDataServiceHelper("hsbs_bizitemgroup").queryOne(bizItemGroupId);
    }

    /**
     * 全部数据类型及其存储类型
     */
    public DynamicObject[] getDataType() {
        return new SWCDataServiceHelper("hsbs_datatype").query("id,storagetype", null);
    }

    /**
     * 横表记录拆出的非周期业务数据
     */
    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIds) {
        return new SWCDataServiceHelper("hsas_nonrecurbizdata").query("id,bizdatarecord,bizitem,textvalue,numvalue,"
            + "datevalue,amountvalue", new QFilter[] {new QFilter("bizdatarecord", "in", bizDataRecordIds)});
    }
}
