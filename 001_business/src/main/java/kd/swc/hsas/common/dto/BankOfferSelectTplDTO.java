/*
 * Immutable result of choosing a bank offer template: the chosen bank setting's id, name and
 * number, the deduction remark, the template's id and name, and two flags. One flag marks an
 * export of pay details that have no maintained bank account; the other is isMul. All values are
 * set once in the constructor.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 报盘模板选择结果：银行、报盘模板、扣款备注、是否为未维护银行账户的明细导出
 */
public class BankOfferSelectTplDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bankCgSettingId;
    private String bankCgSettingName;
    /**
     * The deduction remark entered together with the template choice.
     */
    private String bankOfferDesc;
    private Long bankOfferTplId;
    private String bankOfferTplName;
    private String bankCgSettingNum;
    /**
     * Boxed, so it may be null; unboxing it in a condition without a null check throws
     * NullPointerException.
     */
    private Boolean noAcctExport;
    /**
     * Boxed like noAcctExport and read through getIsMul; check for null before unboxing.
     */
    private Boolean isMul;

    public BankOfferSelectTplDTO(Long bankCgSettingId, String bankCgSettingName, String bankOfferDesc,
        Long bankOfferTplId, String bankOfferTplName, String bankCgSettingNum, Boolean noAcctExport, Boolean isMul) {
        this.bankCgSettingId = bankCgSettingId;
        this.bankCgSettingName = bankCgSettingName;
        this.bankOfferDesc = bankOfferDesc;
        this.bankOfferTplId = bankOfferTplId;
        this.bankOfferTplName = bankOfferTplName;
        this.bankCgSettingNum = bankCgSettingNum;
        this.noAcctExport = noAcctExport;
        this.isMul = isMul;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public String getBankOfferDesc() {
        return bankOfferDesc;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public String getBankOfferTplName() {
        return bankOfferTplName;
    }

    public Boolean getNoAcctExport() {
        return noAcctExport;
    }

    public Boolean getIsMul() {
        return isMul;
    }
}
