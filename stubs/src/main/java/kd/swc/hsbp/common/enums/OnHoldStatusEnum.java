// Replacement for the shared payroll library's on-hold (stop and hold payment) states.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_TOPAY(1), STATUS_ONHOLD(2), STATUS_RELEASE(3), STATUS_STOPPAY(4), ABANDON(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
