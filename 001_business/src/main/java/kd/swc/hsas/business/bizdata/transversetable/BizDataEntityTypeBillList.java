/*
 * A list control whose getEntityType always returns the entity type given at construction,
 * overriding the base list's method.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * 前端业务数据（横表）列表控件：使用加入了业务项字段的实体类型
 */
public class BizDataEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public BizDataEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
