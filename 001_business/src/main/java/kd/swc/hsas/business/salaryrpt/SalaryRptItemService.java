/*
 * Builds the selectable item lists for salary reports. Salary items and business items are each
 * queried with the same fields, sorted by number, and keyed by a localized group label.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 薪资报表可选项目服务
 */
public class SalaryRptItemService {

    private static final String ITEM_FIELDS = "id,number,name,datatype.storagetype";

    /**
     * 报表可选的项目，按项目类型分组（薪酬项目、业务项目）
     */
    public static Map<String, DynamicObjectCollection> queryItemMap(String queryEntity) {
        // LinkedHashMap keeps the salary-item group ahead of the business-item group. Both queries
        // pass no filter, so all rows of each entity are returned.
        Map<String, DynamicObjectCollection> itemMap = new LinkedHashMap<>(4);
        itemMap.put(ResManager.loadKDString("薪酬项目", "SalaryRptItemService_0", "swc-hsas-business", new Object[0]),
            QueryServiceHelper.query("hsbs_salaryitem", ITEM_FIELDS, null, "number"));
        itemMap.put(ResManager.loadKDString("业务项目", "SalaryRptItemService_1", "swc-hsas-business", new Object[0]),
            QueryServiceHelper.query("hsbs_bizitem", ITEM_FIELDS, null, "number"));
        return itemMap;
    }
}
