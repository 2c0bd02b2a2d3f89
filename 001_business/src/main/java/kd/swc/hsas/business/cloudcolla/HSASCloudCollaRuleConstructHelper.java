/*
 * Builds the execution context for a collaboration run from a payroll action group and the
 * caller's parameters. It turns the raw API rows into empty entity objects filled field by field,
 * then copies the common parameters. It then walks the group's entries in seq order. Each entry's
 * policy is evaluated against the converted rows and added as a rule together with its trigger
 * object, plugin and field-rule map. Policy evaluation picks the first matching rule by order and
 * otherwise falls back to the default result.
 */
package kd.swc.hsas.business.cloudcolla;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.swc.hsas.common.dto.HRPolicyDTO;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * 云协同规则上下文构建：薪资动作组的规则（触发对象、组装插件、政策令、字段规则）与任务中心传入的数据
 */
public class HSASCloudCollaRuleConstructHelper {

    private HSASCloudCollaRuleConstructHelper() {}

    private static class Load {
        private static final HSASCloudCollaRuleConstructHelper INSTANCE = new HSASCloudCollaRuleConstructHelper();
    }

    public static HSASCloudCollaRuleConstructHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * paramMap: payRollActGrpId, taskCenterId, effectTime, flowType, ruleDataSource, centerEntId and
     * apiData {entity: [row]}; null when the payroll action group does not exist.
     */
    public CollaRuleExecuteContext constructCollaRuleExecuteContext(Map<String, Object> paramMap) throws IOException, ParseException {
        // A missing action group returns null, and nothing else is built.
        DynamicObject actGrp = new SWCDataServiceHelper("hsas_payrollactg").queryOne(paramMap.get("payRollActGrpId"));
        if (actGrp == null) {
            return null;
        }
        CollaRuleExecuteContext context = new CollaRuleExecuteContext();
        context.setTaskCenterId((Long) paramMap.get("taskCenterId"));
        // Without apiData an empty map is used, leaving the converted data empty.
        Map<String, List<Map<String, Object>>> apiData = (Map<String, List<Map<String, Object>>>) paramMap
                .getOrDefault("apiData", Collections.emptyMap());
        for (Map.Entry<String, List<Map<String, Object>>> entry : apiData.entrySet()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entry.getKey());
            List<Object> rows = new ArrayList<>(entry.getValue().size());
            for (Map<String, Object> row : entry.getValue()) {
                // Each row becomes a new object of the key's entity, and every name/value pair is
                // set on it, so row names must be fields of that entity.
                DynamicObject obj = helper.generateEmptyDynamicObject();
                row.forEach(obj::set);
                rows.add(obj);
            }
            context.getConvertedApiDatas().put(entry.getKey(), rows);
        }
        Object effectTime = paramMap.get("effectTime");
        Map<String, Object> commonParams = context.getCommonParams();
        // A string effect time is parsed with SWCDateTimeUtils.parseDate, the source of the
        // ParseException; any other value is stored as given.
        commonParams.put("effectTime", effectTime instanceof String ? SWCDateTimeUtils.parseDate((String) effectTime) : effectTime);
        commonParams.put("flowType", paramMap.get("flowType"));
        commonParams.put("ruleDataSource", paramMap.get("ruleDataSource"));
        commonParams.put("centerEntId", paramMap.get("centerEntId"));
        commonParams.put("payRollActGrpId", paramMap.get("payRollActGrpId"));

        // The entries are copied so that sorting by seq leaves the group's own collection
        // untouched; for example, seq 3, 1, 2 run as 1, 2, 3.
        List<DynamicObject> entries = new ArrayList<>(actGrp.getDynamicObjectCollection("entryentity"));
        entries.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        for (DynamicObject row : entries) {
            String fieldRule = row.getString("fieldrule");
            // An empty field rule becomes an empty map instead of parsed JSON.
            Map<String, String> fieldRuleMap = SWCStringUtils.isEmpty(fieldRule) ? new HashMap<>(0)
                    : JSON.parseObject(fieldRule, Map.class);
            // Each entry's policy is evaluated here, in seq order, against the same converted
            // data.
            context.getCollaRules().add(new CollaRuleExecuteContext.CollaRule(row.getString("triggerobject"),
                    row.getString("plugin"), executePolicy(row.getString("policy"), context.getConvertedApiDatas()), fieldRuleMap));
        }
        return context;
    }

    /**
     * 政策令：按顺序取第一条条件成立的规则的结果，都不成立时取默认结果（若启用）；结果为 参数 -> 值
     */
    private Map<String, Object> executePolicy(String policyStr, Map<String, List<Object>> apiDatas) throws IOException {
        Map<String, Object> ruleEngineData = new HashMap<>(16);
        if (SWCStringUtils.isEmpty(policyStr)) {
            return ruleEngineData;
        }
        HRPolicyDTO policy = SWCJSONUtils.cast(policyStr, HRPolicyDTO.class);
        // The default result is the starting value only when isDefaultResult is TRUE; a null flag
        // counts as no default.
        String results = Boolean.TRUE.equals(policy.getIsDefaultResult()) ? policy.getResults() : null;
        List<HRRuleDTO> rules = policy.getEntryRuleList() == null ? new ArrayList<>() : new ArrayList<>(policy.getEntryRuleList());
        // Rules without an order sort as 0, ahead of any positive order.
        rules.sort(Comparator.comparing(rule -> rule.getRuleOrder() == null ? 0 : rule.getRuleOrder()));
        for (HRRuleDTO rule : rules) {
            // The first rule whose condition holds replaces the default and stops the loop; later
            // matches are ignored.
            if (matches(rule.getFilterCondition(), apiDatas)) {
                results = rule.getFilterResult();
                break;
            }
        }
        // No match and no default leaves the map empty.
        if (SWCStringUtils.isEmpty(results)) {
            return ruleEngineData;
        }
        List<ResultInfo> resultList = SWCJSONUtils.cast(results, RuleResultInfo.class).getResultList();
        if (resultList != null) {
            // Each result maps its param to its value; if a param repeats, the last value wins.
            resultList.forEach(result -> ruleEngineData.put(result.getParam(), result.getValue()));
        }
        return ruleEngineData;
    }

    /**
     * 条件参数为 实体.实体.字段路径，取该实体第一条数据的值；=、in 为包含，!=、not in 为不包含，全部成立才成立
     */
    private boolean matches(String condition, Map<String, List<Object>> apiDatas) {
        // An empty condition always matches, so such a rule wins if no earlier rule matched.
        if (SWCStringUtils.isEmpty(condition)) {
            return true;
        }
        JSONArray conditionList = JSON.parseObject(condition).getJSONArray("conditionList");
        for (int i = 0; conditionList != null && i < conditionList.size(); i++) {
            JSONObject item = conditionList.getJSONObject(i);
            // Splits into at most three parts: the first names the entity in apiDatas and the
            // third is the field path, so "a.b.c.d" gives entity a and field "c.d".
            String[] param = item.getString("param").split("\\.", 3);
            List<Object> rows = apiDatas.get(param[0]);
            // Only the entity's first row is checked; no rows give a null actual value.
            Object actual = rows == null || rows.isEmpty() ? null : ((DynamicObject) rows.get(0)).get(param[2]);
            // A reference field is compared by its primary key.
            Object actualValue = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
            Object value = item.get("value");
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
            // Values are compared by their string form, so 100 and "100" match, and a null actual
            // matches a null value because both become "null".
            boolean contains = values.stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(actualValue)));
            String operator = item.getString("operators");
            // The check fails when the negation flag equals contains. Example: "in" [1, 2] with
            // actual 3 fails, while "not in" [1, 2] with actual 3 passes; any other operator is
            // treated as inclusion.
            if (("!=".equals(operator) || "not in".equals(operator)) == contains) {
                return false;
            }
        }
        // Reached only when every condition held or the condition list was absent.
        return true;
    }
}
