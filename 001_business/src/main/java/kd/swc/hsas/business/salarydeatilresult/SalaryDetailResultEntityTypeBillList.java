/*
 * Lets a list control load its data with an entity type supplied by the caller: getEntityType is
 * overridden so that every call returns the instance passed to the constructor.
 */
package kd.swc.hsas.business.salarydeatilresult;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * 薪资明细结果表的列表控件：数据按加了薪资项目属性的实体类型加载
 */
public class SalaryDetailResultEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public SalaryDetailResultEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
