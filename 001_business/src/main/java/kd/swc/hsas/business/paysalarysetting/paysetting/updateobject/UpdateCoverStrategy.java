/*
 * Applies the cover update to one DTO's pay setting. It writes the salary file, its pay rule and
 * the first bank card over the setting's fields and clears the manual flag. Problems go to the
 * shared ErrorResultObserver instead of being thrown, and the boolean result tells the caller
 * whether to save.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;

/**
 * 覆盖更新发放设置：薪资档案的发放规则，银行卡取计薪人员的第一张银行卡
 */
public class UpdateCoverStrategy {

    private final ErrorResultObserver observer;

    public UpdateCoverStrategy(ErrorResultObserver observer) {
        this.observer = observer;
    }

    /**
     * 无可用的发放规则时记为错误并不更新；返回是否需要保存
     */
    public boolean strategyMethod(UpdatePaySettingDTO dto) {
        DynamicObject paySetting = dto.getPaySetting();
        DynamicObject rule = dto.getPaySettingRule();
        if (rule == null) {
            observer.addError(new UpdateErrorResult(ErrorLevel.Error, ResManager.loadKDString("薪资档案{0}没有可用的发放规则。",
                    "UpdateCoverStrategy_0", "swc-hsas-business", dto.getSalaryFile().getString("number"))));
            return false;
        }
        paySetting.set("salaryfile", dto.getSalaryFile());
        paySetting.set("payrule", rule);
        List<DynamicObject> bankCards = dto.getPerBankCards();
        // A null or empty card list clears the card; with cards [a, b] only a is kept.
        paySetting.set("bankcard", bankCards == null || bankCards.isEmpty() ? null : bankCards.get(0));
        // After the overwrite, the setting counts as system-maintained again.
        paySetting.set("ismanuallymodify", Boolean.FALSE);
        return true;
    }
}
