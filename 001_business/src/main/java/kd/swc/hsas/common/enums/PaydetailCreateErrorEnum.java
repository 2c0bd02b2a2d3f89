package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Why an agency pay bill could not be made for a pay detail; the operation reports the message,
 * the list counts the reasons by it.
 */
public enum PaydetailCreateErrorEnum {
    GENERATE_AGENCYBILL("明细已生成代发单。", "PaydetailCreateErrorEnum_0"),
    NOT_UNPAY("付款状态不为待付款。", "PaydetailCreateErrorEnum_1"),
    NO_CASHINTERGRATION("所属支付主体版本未设置对接出纳系统。", "PaydetailCreateErrorEnum_2"),
    STOPPAY("停缓发状态为停缓发。", "PaydetailCreateErrorEnum_3"),
    ABANDON("明细已终止发放或已废弃。", "PaydetailCreateErrorEnum_4"),
    BANK_OFFER("明细已导出银行报盘。", "PaydetailCreateErrorEnum_5"),
    ACCT_MODIFY("明细正在进行银行卡信息变更。", "PaydetailCreateErrorEnum_6"),
    NO_BANKCARD("明细需要但未维护银行卡。", "PaydetailCreateErrorEnum_7"),
    OTHER("", "");

    private final String message;
    private final String resId;

    PaydetailCreateErrorEnum(String message, String resId) {
        this.message = message;
        this.resId = resId;
    }

    public String getMessage() {
        // Loaded again on every call, in the current language.
        return ResManager.loadKDString(message, resId, "swc-hsas-common");
    }

    /**
     * The reason with that message; OTHER for any other message.
     */
    public static PaydetailCreateErrorEnum getPaydetailCreateError(String message) {
        // The loop skips OTHER, so OTHER is reached only when no other reason matches.
        for (PaydetailCreateErrorEnum error : values()) {
            // Messages are compared as localized text. A message produced in another language
            // therefore falls to OTHER.
            if (error != OTHER && error.getMessage().equals(message)) {
                return error;
            }
        }
        return OTHER;
    }
}
