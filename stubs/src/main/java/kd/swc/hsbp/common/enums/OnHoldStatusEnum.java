// Replacement for the shared payroll library's on-hold statuses of a calculation person or pay detail.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_ONHOLD(1), STATUS_STOPPAY(2), STATUS_RELEASE(3), STATUS_TOPAY(4), ABANDON(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
