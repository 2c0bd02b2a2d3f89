/*
 * Sorts the details to be matched by rule into those that found a bank card and those left for
 * manual assignment, returning them in a new AssignBankCardType and saving the cards found. The
 * lists of the one passed in are only read, though each matched DTO is updated in place.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Gives each detail matched by rule the person's current card of the rule's account relation. A
 * detail whose person has no such card goes to manual assignment.
 */
public class MatchBankCardByRuleService {
    private final AssignBankCardType assignBankCardType;

    public MatchBankCardByRuleService(AssignBankCardType assignBankCardType) {
        this.assignBankCardType = assignBankCardType;
    }

    public AssignBankCardType matchBankCardByRule() {
        AssignBankCardType result = new AssignBankCardType();
        // Details already marked for manual assignment carry over unchanged.
        assignBankCardType.getDetailNeedManuallyAssign().forEach(result::addDetailNeedManuallyAssign);
        SWCDataServiceHelper cardHelper = new SWCDataServiceHelper("hrpi_perbankcard");
        List<AssignBankCardDTO> matched = new ArrayList<>(10);
        for (AssignBankCardDTO dto : assignBankCardType.getDetailCardMatchByRule()) {
            QFilter filter = new QFilter("person.id", "=", dto.getPayDetail().getLong("salaryfilehis.person.id"));
            filter.and(new QFilter("accountrelation.id", "=", dto.getPayRule().getLong("accountrelation.id")));
            filter.and(new QFilter("iscurrentversion", "=", "1"));
            filter.and(new QFilter("isdelete", "=", "0"));
            // Cards are ordered by id, so a person with several current cards gets the one with
            // the lowest id; its sourcevid, not its id, is stored on the detail.
            DynamicObject[] cards = cardHelper.query("id,sourcevid", new QFilter[] {filter}, "id");
            if (cards.length == 0) {
                result.addDetailNeedManuallyAssign(dto);
            } else {
                dto.setChosenPerBankCard(cards[0].getLong("sourcevid"));
                result.addDetailCardMatchByRule(dto);
                matched.add(dto);
            }
        }
        // Matched details are written in one batch update; nothing is written when no card was
        // found.
        if (!matched.isEmpty()) {
            AssignBankCardHelper.setBankCardForBatchDetail(matched);
        }
        return result;
    }
}
