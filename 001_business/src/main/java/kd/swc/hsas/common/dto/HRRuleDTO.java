/*
 * Mutable bean for one rule inside a policy: its number and name, the filter condition and filter
 * result held as rule-engine JSON strings, and its order among the rules. Every field stays null
 * until its setter runs.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 政策令中的一条规则：条件与结果均为规则引擎的 JSON
 */
public class HRRuleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleNumber;

    private String ruleName;

    /**
     * JSON text held unparsed; parsing is left to whoever evaluates the rule.
     */
    private String filterCondition;

    /**
     * JSON text like the condition, held as a plain string.
     */
    private String filterResult;

    /**
     * Boxed Integer, so it is null until set; comparing or sorting on it without a null check
     * fails.
     */
    private Integer ruleOrder;

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterResult() {
        return filterResult;
    }

    public void setFilterResult(String filterResult) {
        this.filterResult = filterResult;
    }

    public Integer getRuleOrder() {
        return ruleOrder;
    }

    public void setRuleOrder(Integer ruleOrder) {
        this.ruleOrder = ruleOrder;
    }
}
