/*
 * Mutable bean describing a policy: its name and number, whether a default result applies, the
 * results text, and the list of rules it matches in order. Every field stays null until its setter
 * runs, so readers must check for null.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 政策令：按顺序匹配的规则，无规则命中时可返回默认结果
 */
public class HRPolicyDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String number;

    /**
     * Boxed, so it may be null; unboxing it directly without a check throws NullPointerException.
     */
    private Boolean isDefaultResult;

    /**
     * Plain text, kept exactly as set here, with no parsing at this level.
     */
    private String results;

    /**
     * getEntryRuleList returns the stored list itself, not a copy, so changes made by the caller
     * change this policy.
     */
    private List<HRRuleDTO> entryRuleList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getIsDefaultResult() {
        return isDefaultResult;
    }

    public void setIsDefaultResult(Boolean isDefaultResult) {
        this.isDefaultResult = isDefaultResult;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public List<HRRuleDTO> getEntryRuleList() {
        return entryRuleList;
    }

    public void setEntryRuleList(List<HRRuleDTO> entryRuleList) {
        this.entryRuleList = entryRuleList;
    }
}
