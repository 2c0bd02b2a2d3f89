// Replacement for the calculation service application's (hscs) IDataGradeCalService: finds the first grade
// row whose condition values all equal the given ones and returns its result values. With no matching row
// the fail policy decides: "1" returns the results' default values (continueCal), any other stops (stopCal).
package kd.swc.hscs.mservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.runner.Values;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;

public class DataGradeCalServiceImpl {
    @SuppressWarnings("unchecked")
    public Map<String, Object> calculation(Map<String, Object> params) {
        Map<Integer, Map<String, Object>> rows = new TreeMap<>();
        for (Map<String, Object> cell : (List<Map<String, Object>>) params.get("gradeDatas")) {
            rows.computeIfAbsent((Integer) cell.get("rownum"), k -> new LinkedHashMap<>()).put((String) cell.get("fieldid"),
                cell.get("value"));
        }
        Map<String, Object> conditions = (Map<String, Object>) params.get("conditionMap");
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map<String, Object> row : rows.values()) {
            boolean match = conditions.entrySet().stream().allMatch(c -> Values.same(row.get(c.getKey()), c.getValue()));
            if (match) {
                row.forEach((field, value) -> {
                    if (field.startsWith("result-")) {
                        result.put(field, value);
                    }
                });
                result.put("result", "success");
                return result;
            }
        }
        if (!"1".equals(params.get("failpolice"))) {
            result.put("result", "stopCal");
            return result;
        }
        for (Map<String, Object> item : (List<Map<String, Object>>) params.get("resultDatas")) {
            for (DataGradeValueTypeEnum type : DataGradeValueTypeEnum.values()) {
                if (type.getCode().equals(item.get("number"))) {
                    result.put("result-" + type.getDesc() + "-" + item.get("resultid"), item.get("resultdefaultval"));
                }
            }
        }
        result.put("result", "continueCal");
        return result;
    }
}
