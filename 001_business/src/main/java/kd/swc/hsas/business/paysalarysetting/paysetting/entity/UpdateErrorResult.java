/*
 * One immutable message from a pay setting update, pairing an ErrorLevel such as Error, Warning or
 * Info with its localized reason text.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 更新发放设置的一条错误（致命错误、错误、警告、提示）
 */
public class UpdateErrorResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ErrorLevel errorLevel;

    private final String errorReason;

    public UpdateErrorResult(ErrorLevel errorLevel, String errorReason) {
        this.errorLevel = errorLevel;
        this.errorReason = errorReason;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
