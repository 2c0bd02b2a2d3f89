package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay details of one assignment, split into those matched by rule and those needing a card by hand.
 */
public class AssignBankCardType {
    /**
     * Both lists are created once and handed out as is, so what callers add through the getters is
     * kept.
     */
    private final List<AssignBankCardDTO> detailCardMatchByRule = new ArrayList<>(10);
    private final List<AssignBankCardDTO> detailNeedManuallyAssign = new ArrayList<>(10);

    public void addDetailCardMatchByRule(AssignBankCardDTO dto) {
        detailCardMatchByRule.add(dto);
    }

    public void addDetailNeedManuallyAssign(AssignBankCardDTO dto) {
        detailNeedManuallyAssign.add(dto);
    }

    public List<AssignBankCardDTO> getDetailCardMatchByRule() {
        return detailCardMatchByRule;
    }

    public List<AssignBankCardDTO> getDetailNeedManuallyAssign() {
        return detailNeedManuallyAssign;
    }
}
