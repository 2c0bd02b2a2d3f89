// Replacement for the shared payroll library's operations on calculation persons: operation key, name, permission item.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_AUDIT("donothing_audit", "审核", "0=KX5+QNSH5Z"),
    OP_UNAUDIT("donothing_unaudit", "反审核", "0=KX63/FDIUZ"),
    OP_ADDCALPERSON("addcalperson", "添加核算人员", "2B+PAOIVQZOE"),
    OP_ADDEXCCALPERSON("addexccalperson", "添加异常核算人员", "2B+PAOIVQZOE"),
    OP_REFRESH("refreshcalperson", "更新核算人员", "2B+P9JO85L/T"),
    OP_DELCALPERSON("delcalperson", "删除核算人员", "2B+PBVN2T9FW"),
    OP_CAL("donothing_cal", "计算", "0VYYLFGYBR=D"),
    CANCEL_CAL("donothing_cancelcal", "计算回滚", "0VYYLFGYBR=D"),
    OP_VIEWCALREPORTHIS("donothing_viewcalreporthis", "核算报告历史", "47150e89000000ac"),
    OP_IMPORT("importcalresult", "引入", "4730fc9f000003ae"),
    OP_CREATEAPPROVE("createapprove", "生成审批单", "47150e89000000ac"),
    OP_SHOWAPPROVEDETAIL("showapprovedetail", "查看审批单", "47150e89000000ac"),
    OP_CREATEPAY("createpay", "生成发放明细", "47150e89000000ac"),
    OP_DISAPPROVE("disapprove", "审批不通过", "47150e89000000ac");

    private final String operationKey;
    private final String operationName;
    private final String permission;

    CalPersonOperationEnum(String operationKey, String operationName, String permission) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.permission = permission;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getPermission() {
        return permission;
    }

    /** By operation key; the calculation service names the donothing_ operations without the prefix ("cancelcal"). */
    public static CalPersonOperationEnum getCalOperationEnum(String operationKey) {
        for (CalPersonOperationEnum e : values()) {
            if (e.operationKey.equals(operationKey) || e.operationKey.equals("donothing_" + operationKey)) {
                return e;
            }
        }
        return null;
    }
}
