// Replacement for the shared payroll library's cloud collaboration context: the converted API data, the
// common parameters, the rules to run in order (trigger object, plug-in, rule results, field rules) and
// the warnings the plug-ins add.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollaRuleExecuteContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long taskCenterId;
    private final Map<String, List<Object>> convertedApiDatas = new LinkedHashMap<>();
    private final Map<String, Object> commonParams = new HashMap<>();
    private final List<CollaRule> collaRules = new ArrayList<>();
    private final List<String> warnMsgs = new ArrayList<>();

    public Long getTaskCenterId() {
        return taskCenterId;
    }

    public void setTaskCenterId(Long taskCenterId) {
        this.taskCenterId = taskCenterId;
    }

    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    public Map<String, Object> getCommonParams() {
        return commonParams;
    }

    public List<CollaRule> getCollaRules() {
        return collaRules;
    }

    public List<String> getWarnMsgs() {
        return warnMsgs;
    }

    /** One rule: the entity it writes, its plug-in class, its rule results and its field rules (field -> source). */
    public static class CollaRule implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String triggerObject;
        private final String plugin;
        private final Map<String, Object> ruleEngineData;
        private final Map<String, String> fieldRule;

        public CollaRule(String triggerObject, String plugin, Map<String, Object> ruleEngineData, Map<String, String> fieldRule) {
            this.triggerObject = triggerObject;
            this.plugin = plugin;
            this.ruleEngineData = ruleEngineData;
            this.fieldRule = fieldRule;
        }

        public String getTriggerObject() {
            return triggerObject;
        }

        public String getPlugin() {
            return plugin;
        }

        public Map<String, Object> getRuleEngineData() {
            return ruleEngineData;
        }

        public Map<String, String> getFieldRule() {
            return fieldRule;
        }
    }
}
