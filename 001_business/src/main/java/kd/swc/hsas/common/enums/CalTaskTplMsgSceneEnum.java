/*
 * Lists the scenes in which a notice is sent after a calculation task template fails to create a
 * task; each constant carries a lowercase code spelled like its own name.
 */
package kd.swc.hsas.common.enums;

/**
 * 核算任务模板创建任务失败时的消息通知场景
 */
public enum CalTaskTplMsgSceneEnum {
    TASKTPLCALLFAIL("tasktplcallfail"),
    PAYROLLGROUPCALLFAIL("payrollgroupcallfail"),
    CALPAYROLLSCENECALLFAIL("calpayrollscenecallfail"),
    CALPERIODCALLFAIL("calperiodcallfail"),
    CALPERSONRULECALLFAIL("calpersonrulecallfail"),
    CALLISTVIEWCALLFAIL("callistviewcallfail"),
    TASKNEWDATAFAIL("tasknewdatafail");

    private final String code;

    CalTaskTplMsgSceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
