package kd.swc.hsas.business.assignbankcard;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One pay detail to get a bank card: the detail, its current pay rule and the card chosen for it.
 */
public class AssignBankCardDTO {
    private DynamicObject payDetail;
    private DynamicObject payRule;
    /**
     * Card id that is written to the detail's perbankcard when the batch is saved.
     */
    private Long chosenPerBankCard;

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public void setPayDetail(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    public DynamicObject getPayRule() {
        return payRule;
    }

    public void setPayRule(DynamicObject payRule) {
        this.payRule = payRule;
    }

    public Long getChosenPerBankCard() {
        return chosenPerBankCard;
    }

    public void setChosenPerBankCard(Long chosenPerBankCard) {
        this.chosenPerBankCard = chosenPerBankCard;
    }
}
