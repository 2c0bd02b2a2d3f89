package kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult;

import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;

/**
 * 薪资明细结果表引出的扩展点
 */
public interface ISalaryDetailResultExportExtPlugin {
    /**
     * 表头写完后，可在其下追加行；追加后设置事件的当前行号
     */
    default void afterBuildHead(AfterBuildHeadEvent event) {
    }
}
