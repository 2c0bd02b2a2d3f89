/*
 * Fills salary item values from calculation result tables into list rows, summary totals and
 * export rows. Each path first gathers calculation result ids, then getItemValues loads the
 * matching hsas_caltable records in one query and maps each item's value to a column key derived
 * from its unique code, choosing the value field by the item's showType. List rows receive values
 * under that column key, while export rows use the raw unique code, so the two keys differ
 * whenever a code has underscores or upper-case letters.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 薪资明细结果表：按核算人员的计算结果取薪资项目的值、合计与引出数据
 */
public class SalaryDetailResultListService {

    /**
     * 每行核算人员填入模板中薪资项目的结果值，显示币别时填入核算组的币别
     */
    public void getCalResultItemData(DynamicObjectCollection calResultDatas, Map<String, Map<String, Object>> calResultTplMap,
        Long calTaskId, String currencyKey, Boolean showCurrency) {
        List<Long> calResultIds = new ArrayList<>(calResultDatas.size());
        // Ids are gathered up front so one query covers every row of the collection.
        calResultDatas.forEach(row -> calResultIds.add(row.getLong("calresultid")));
        Map<Long, Map<String, Object>> values = getItemValues(calResultIds, calResultTplMap);
        // The currency is loaded once per call and put on every row; when showCurrency is false or
        // null, each row gets null under currencyKey.
        DynamicObject currency = Boolean.TRUE.equals(showCurrency) ? getCurrency(calTaskId) : null;
        for (DynamicObject row : calResultDatas) {
            // A row with no loaded result gets null for every item, because the empty map returns
            // null for each key.
            Map<String, Object> rowValues = values.getOrDefault(row.getLong("calresultid"), new HashMap<>(0));
            for (Map<String, Object> item : calResultTplMap.values()) {
                String key = columnKey(item);
                // Every template item is set even when its value is null, so values left over from
                // an earlier fill are overwritten.
                row.set(key, rowValues.get(key));
            }
            row.set(currencyKey, currency);
        }
    }

    /**
     * 金额项目的合计取核算任务全部计算结果之和
     */
    public void getAmountFieldTotalValueByCalResult(Long calTaskId, Map<String, Map<String, Object>> calResultTplMap,
        List<SummaryResult> summaryResults, Boolean showCurrency) {
        List<Long> calResultIds = new ArrayList<>(16);
        // Totals cover every person of the task rather than only the current page, so the summary
        // shows the sum for the whole task.
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("calresultid",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            calResultIds.add(person.getLong("calresultid"));
        }
        Map<String, BigDecimal> totals = new HashMap<>(16);
        for (Map<String, Object> rowValues : getItemValues(calResultIds, calResultTplMap).values()) {
            for (Map<String, Object> item : calResultTplMap.values()) {
                String key = columnKey(item);
                // Only amount items are summed here, so number items get no total.
                if (SWCShowType.AMOUNT.getCode().equals(item.get("showType")) && rowValues.get(key) != null) {
                    totals.merge(key, (BigDecimal) rowValues.get(key), BigDecimal::add);
                }
            }
        }
        for (SummaryResult summary : summaryResults) {
            // Summaries are matched by field name against the column key; a summary with no
            // matching total keeps its current value.
            if (totals.containsKey(summary.getFieldName())) {
                summary.setValue(totals.get(summary.getFieldName()));
            }
        }
    }

    /**
     * 一页引出数据：核算名单字段与薪资项目的值（键为项目唯一编码），同时累计数值与金额项目的合计
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Map<String, Map<String, Object>> gridItemInfo,
        Long calTaskId, Map<String, String> calPersonInfo, Boolean isShowCurrency, DynamicObject currencyObj,
        int currentPage, int pageSize, Map<String, Object> totalValMap, String orderStr) {
        // The query fetches every row up to the end of the requested page and skips the earlier
        // ones in memory: page 2 with size 100 reads 300 rows and keeps indexes 200 to 299.
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query("", filters,
            orderStr == null ? "id" : orderStr, (currentPage + 1) * pageSize);
        List<Long> calResultIds = new ArrayList<>(pageSize);
        // A short last page just yields fewer rows, and a page beyond the end yields none.
        for (int i = currentPage * pageSize; i < persons.length; i++) {
            calResultIds.add(persons[i].getLong("calresultid"));
        }
        Map<Long, Map<String, Object>> values = getItemValues(calResultIds, gridItemInfo);
        // The sign is used only when currency display is on and a currency object was given.
        String sign = Boolean.TRUE.equals(isShowCurrency) && currencyObj != null ? currencyObj.getString("sign") : null;
        List<Map<String, Object>> data = new ArrayList<>(calResultIds.size());
        for (int i = currentPage * pageSize; i < persons.length; i++) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("filenumber", persons[i].get("filenumber"));
            row.put("name", persons[i].get("name"));
            for (String field : calPersonInfo.keySet()) {
                Object value = persons[i].get(field);
                // Base-data fields are exported as their name rather than as the object.
                row.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value);
            }
            Map<String, Object> rowValues = values.getOrDefault(persons[i].getLong("calresultid"), new HashMap<>(0));
            for (Map<String, Object> item : gridItemInfo.values()) {
                String code = (String) item.get("uniquecode");
                Object value = rowValues.get(columnKey(item));
                row.put(code, value);
                if (SWCShowType.AMOUNT.getCode().equals(item.get("showType"))) {
                    // Amount items carry their sign under code_sign, which the export helper reads
                    // to format the cell.
                    row.put(code + "_sign", sign);
                }
                if (value instanceof BigDecimal) {
                    // The lock on totalValMap keeps the merge and the sign write together when
                    // several callers share the same map.
                    synchronized (totalValMap) {
                        totalValMap.merge(code, value, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                        // The stored sign is overwritten with each value, so it ends up holding
                        // the last row's sign, which is null for items that are not amounts.
                        totalValMap.put(code + "_sign", row.get(code + "_sign"));
                    }
                }
            }
            data.add(row);
        }
        return data;
    }

    /**
     * 计算结果ID -> (项目列标识 -> 值)，按项目数据类型取文本、日期、数值或金额
     */
    private Map<Long, Map<String, Object>> getItemValues(List<Long> calResultIds, Map<String, Map<String, Object>> calResultTplMap) {
        Map<Long, String> keyByItem = new HashMap<>(16);
        Map<Long, String> typeByItem = new HashMap<>(16);
        for (Map<String, Object> item : calResultTplMap.values()) {
            // Both maps are keyed by salary item id, the link from result entries back to the
            // template items.
            keyByItem.put((Long) item.get("itemId"), columnKey(item));
            typeByItem.put((Long) item.get("itemId"), (String) item.get("showType"));
        }
        Map<Long, Map<String, Object>> values = new HashMap<>(16);
        for (DynamicObject calTable : new SWCDataServiceHelper("hsas_caltable").query(
            new QFilter[] {new QFilter("id", "in", calResultIds)})) {
            Map<String, Object> rowValues = new HashMap<>(16);
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                long itemId = entry.getLong("salaryitem");
                String type = typeByItem.get(itemId);
                // Entries for items that are not in the template are ignored.
                if (type == null) {
                    continue;
                }
                // Any type other than text, date or number reads calamountvalue, so an
                // unrecognised type is handled as an amount.
                String field = SWCShowType.TEXT.getCode().equals(type) ? "textvalue"
                    : SWCShowType.DATE.getCode().equals(type) ? "datevalue"
                    : SWCShowType.NUM.getCode().equals(type) ? "numvalue" : "calamountvalue";
                rowValues.put(keyByItem.get(itemId), entry.get(field));
            }
            // A result with no matching entries still gets an empty map, so all of its items read
            // as null.
            values.put(calTable.getLong("id"), rowValues);
        }
        return values;
    }

    private DynamicObject getCurrency(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // Returns the currency of the task's payroll group version, or null when the task is not
        // found.
        return task == null ? null : task.getDynamicObject("payrollgroupv.currency");
    }

    private static String columnKey(Map<String, Object> item) {
        // The code is turned into the column key by removing underscores and lower-casing: SI_001
        // becomes si001, so codes that differ only by underscores or case share one key.
        return ((String) item.get("uniquecode")).replace("_", "").toLowerCase();
    }
}
