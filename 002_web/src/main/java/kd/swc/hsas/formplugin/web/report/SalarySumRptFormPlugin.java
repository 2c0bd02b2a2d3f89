/*
 * Summary-report form that reduces the check for a cited open to one requirement and adds only
 * subtotal settings to the display set.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/**
 * 薪酬汇总表报表插件
 */
public class SalarySumRptFormPlugin extends SalarySchemeRptBaseForm {

    /**
     * 引用打开时（如审批单）筛选条件由父页面带入，只需有显示方案
     */
    @Override
    protected boolean citeVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam) {
        // Other filter values are not examined; a missing display scheme rejects the query.
        return queryParam.getFilter().getValue("displayscheme") != null;
    }

    /**
     * 汇总表的小计类型
     */
    @Override
    protected void addDisplaySet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        addSubTotalSet(queryParam, displaySetMap);
    }
}
