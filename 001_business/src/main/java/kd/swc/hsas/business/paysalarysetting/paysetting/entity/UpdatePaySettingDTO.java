/*
 * Carries what one salary file's pay setting update needs: the file, its setting, the update type,
 * the pay rule, the person's bank cards and the calculation currency. The constructor fixes those
 * values. The person range and salary items are set afterwards and stay null until then.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * 更新一份薪资档案的发放设置所需的数据
 */
public class UpdatePaySettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean isHandUpdateBankCard;

    private final DynamicObject salaryFile;

    /**
     * The record a strategy writes into; UpdateCoverStrategy sets its fields in place on this
     * object.
     */
    private final DynamicObject paySetting;

    private final UpdatePaySettingEnum updateType;

    private final DynamicObject paySettingRule;

    /**
     * UpdateCoverStrategy uses only the first card and treats null and an empty list alike.
     */
    private final List<DynamicObject> perBankCards;

    private final DynamicObject calCurrency;

    private PersonRangeDTO personRange;

    private List<Long> salaryItem;

    public UpdatePaySettingDTO(boolean isHandUpdateBankCard, DynamicObject salaryFile, DynamicObject paySetting,
            UpdatePaySettingEnum updateType, DynamicObject paySettingRule, List<DynamicObject> perBankCards, DynamicObject calCurrency) {
        this.isHandUpdateBankCard = isHandUpdateBankCard;
        this.salaryFile = salaryFile;
        this.paySetting = paySetting;
        this.updateType = updateType;
        this.paySettingRule = paySettingRule;
        this.perBankCards = perBankCards;
        this.calCurrency = calCurrency;
    }

    public boolean isHandUpdateBankCard() {
        return isHandUpdateBankCard;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public UpdatePaySettingEnum getUpdateType() {
        return updateType;
    }

    public DynamicObject getPaySettingRule() {
        return paySettingRule;
    }

    public List<DynamicObject> getPerBankCards() {
        return perBankCards;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    public List<Long> getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(List<Long> salaryItem) {
        this.salaryItem = salaryItem;
    }
}
