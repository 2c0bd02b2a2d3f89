// Replacement for the shared payroll library's cloud collaboration engine: runs the context's rules in order;
// each rule's plug-in (loaded by class name) assembles its data, then executes its save data.
package kd.swc.hsbp.business.cloudcolla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext.CollaRule;

public class StandardCloudCollaTaskExecuteHelper {
    private static final Log LOGGER = LogFactory.getLog(StandardCloudCollaTaskExecuteHelper.class);
    private final CollaRuleExecuteContext context;

    public StandardCloudCollaTaskExecuteHelper(CollaRuleExecuteContext context) {
        this.context = context;
    }

    /** {success, msg, warnMsgs}: the first rule whose plug-in returns messages or throws stops the task. */
    public Map<String, Object> executeCloudCollaTask() {
        // field mapping: the converted API data by entity
        Map<String, List<DynamicObject>> fieldMap = new LinkedHashMap<>();
        context.getConvertedApiDatas().values().forEach(list -> list.forEach(o -> fieldMap
            .computeIfAbsent(((DynamicObject) o).getDataEntityType().getName(), k -> new ArrayList<>()).add((DynamicObject) o)));
        Map<String, List<DynamicObject>> saveData = new LinkedHashMap<>();
        Map<String, Object> commonParams = context.getCommonParams();
        commonParams.put("executeInfo", context);
        try {
            for (CollaRule rule : context.getCollaRules()) {
                String trigger = rule.getTriggerObject();
                AbstractCloudCollaExecutePlugin plugin = (AbstractCloudCollaExecutePlugin) Class.forName(rule.getPlugin())
                    .getDeclaredConstructor().newInstance();
                List<DynamicObject> ruleObjects = new ArrayList<>();
                ruleObjects.add(fieldRuleObject(rule, fieldMap, commonParams));
                Map<String, Object> fieldRule = new HashMap<>();
                fieldRule.put(trigger, ruleObjects);
                List<String> msgs = plugin.afterAssembleData(fieldMap, fieldRule, saveData, commonParams, rule.getRuleEngineData(), trigger);
                if (msgs == null || msgs.isEmpty()) {
                    msgs = plugin.execute(saveData.get(trigger), rule.getRuleEngineData());
                }
                if (msgs != null && !msgs.isEmpty()) {
                    return result(false, String.join(";", msgs));
                }
            }
        } catch (Exception e) {
            LOGGER.error("[colla] execute error", e);
            return result(false, e.getMessage());
        }
        return result(true, null);
    }

    /** A new record of the trigger entity: fields from the rule results ("entity.entity.field[.id]") and field rules. */
    private DynamicObject fieldRuleObject(CollaRule rule, Map<String, List<DynamicObject>> fieldMap, Map<String, Object> commonParams) {
        String trigger = rule.getTriggerObject();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(trigger);
        rule.getRuleEngineData().forEach((param, value) -> {
            String[] parts = param.split("\\.");
            if (parts.length >= 3 && parts[0].equals(trigger)) {
                obj.set(parts[2], value);
            }
        });
        // a source is a common parameter or "entity.field" of the converted API data
        rule.getFieldRule().forEach((field, source) -> {
            int dot = source.indexOf('.');
            List<DynamicObject> rows = dot < 0 ? null : fieldMap.get(source.substring(0, dot));
            obj.set(field, commonParams.containsKey(source) ? commonParams.get(source)
                : rows == null || rows.isEmpty() ? null : rows.get(0).get(source.substring(dot + 1)));
        });
        return obj;
    }

    private Map<String, Object> result(boolean success, String msg) {
        if (!context.getWarnMsgs().isEmpty()) {
            LOGGER.warn("[colla] warnings: {}", context.getWarnMsgs());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("msg", msg);
        result.put("warnMsgs", context.getWarnMsgs());
        return result;
    }
}
