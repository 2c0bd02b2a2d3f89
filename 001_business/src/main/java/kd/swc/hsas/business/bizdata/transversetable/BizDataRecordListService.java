/*
 * Fills horizontal business data records with their item values. getItemValues loads the
 * non-recurring data of the records, takes each value from the field that matches its item's
 * storage type, and keys it as record id#item number. getBizDataRecordDatas writes each value onto
 * its record under the lower-cased item number. The export service calls getItemValues directly.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 前端业务数据（横表）：每条记录按业务项填入其业务数据的值
 */
public class BizDataRecordListService {

    /**
     * 记录的各业务项值（业务项编码小写为属性名），按数据类型的存储类型取值
     */
    public void getBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas, Map<Long, String> dataTypeMap) {
        Map<Long, DynamicObject> recordMap = new HashMap<>(bizDataRecordDatas.size());
        for (DynamicObject record : bizDataRecordDatas) {
            recordMap.put(record.getLong("id"), record);
        }
        for (Map.Entry<String, Object> value : getItemValues(recordMap.keySet(), dataTypeMap).entrySet()) {
            // Splitting on # needs item numbers without #; for key 101#ITEM_A the record is 101
            // and the property is item_a.
            String[] key = value.getKey().split("#");
            DynamicObject record = recordMap.get(Long.valueOf(key[0]));
            record.set(key[1].toLowerCase(), value.getValue());
        }
    }

    /**
     * 记录的各业务项值：key 为 "记录id#业务项编码"
     */
    Map<String, Object> getItemValues(Set<Long> recordIds, Map<Long, String> dataTypeMap) {
        Map<String, Object> values = new HashMap<>(16);
        DynamicObject[] bizDatas = new BizDataRecordListHelper().getNonBizDataRecordDatasByIds(new HashSet<>(recordIds));
        for (DynamicObject bizData : bizDatas) {
            DynamicObject bizItem = bizData.getDynamicObject("bizitem");
            String dataType = dataTypeMap.get(bizItem.getLong("datatype.id"));
            // Two data of the same record and item share one key, so the last one read wins.
            values.put(bizData.getLong("bizdatarecord") + "#" + bizItem.getString("number"),
                bizData.get(valueField(dataType)));
        }
        return values;
    }

    private static String valueField(String dataType) {
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            return "numvalue";
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            return "datevalue";
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            return "amountvalue";
        }
        // Any storage type other than number, date or amount, including null for an unknown data
        // type id, reads textvalue.
        return "textvalue";
    }
}
