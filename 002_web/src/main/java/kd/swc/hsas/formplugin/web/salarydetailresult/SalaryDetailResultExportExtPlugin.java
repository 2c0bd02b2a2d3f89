package kd.swc.hsas.formplugin.web.salarydetailresult;

import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin;

/**
 * 薪资明细结果表引出扩展点的默认实现：表头下不追加内容
 */
public class SalaryDetailResultExportExtPlugin implements ISalaryDetailResultExportExtPlugin {
}
