// Replacement for the shared payroll library's person locks of a payroll task: a code and its message.
package kd.swc.hsbp.common.enums;

public enum CalPersonLockEnum {
    ADD("1", "当前核算任务正在添加核算人员，请稍后再试。"),
    DELETE("2", "当前核算任务正在删除核算人员，请稍后再试。"),
    UPDATE("3", "当前核算任务正在更新核算人员，请稍后再试。");

    private final String code;
    private final String desc;

    CalPersonLockEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public static String getDesc(String code) {
        for (CalPersonLockEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return code;
    }
}
