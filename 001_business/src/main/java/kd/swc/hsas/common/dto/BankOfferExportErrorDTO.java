/*
 * Immutable record of one pay detail that cannot be exported to a bank offer: the detail id, the
 * employee number and the reason text to report.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 不能引出报盘的发放明细及原因
 */
public class BankOfferExportErrorDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long payDetailId;
    private String empNumber;
    private String errorMsg;

    /**
     * All three values are fixed here; there are no setters, so a different reason means a new
     * instance.
     */
    public BankOfferExportErrorDTO(Long payDetailId, String empNumber, String errorMsg) {
        this.payDetailId = payDetailId;
        this.empNumber = empNumber;
        this.errorMsg = errorMsg;
    }

    public Long getPayDetailId() {
        return payDetailId;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
