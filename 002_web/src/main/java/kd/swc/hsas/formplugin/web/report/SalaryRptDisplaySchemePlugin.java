/*
 * Scheme-page plugin that forwards every display-scheme hook to one summary-report handler. The
 * handler is created lazily with this view, this plugin and a new SalaryRptService. Save gains a
 * confirmation round trip. When the dialog with callback id CONFIRM_CALLBACK_SUMRPT_SAVE is
 * answered Yes, a page-cache flag is set and save is invoked again, so that one save bypasses the
 * handler's check.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.Map;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 薪酬报表显示方案插件：按方案所属报表创建处理器（薪酬汇总表）
 */
public class SalaryRptDisplaySchemePlugin extends AbstractRptDisplayPlugin {

    /**
     * Page-cache key of a one-shot flag meaning the user already answered Yes to the save
     * confirmation.
     */
    private static final String SAVE_CONFIRMED = "sumrptsaveconfirmed";

    private SalaryReportSchemeBaseHandler handler;

    private SalaryReportSchemeBaseHandler getHandler() {
        // Created on first use and then reused, because every hook reaches the handler through
        // this accessor.
        if (handler == null) {
            handler = new SalarySummaryReportSchemeHandler(getView(), this, new SalaryRptService());
        }
        return handler;
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return getHandler().getLeftTreeDataList();
    }

    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return getHandler().getExtendFieldValue(rowData);
    }

    @Override
    public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return getHandler().beforeAddColumns(entities);
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        return getHandler().getDefaultColumns();
    }

    @Override
    public boolean beforeDoSaveOperation() {
        // 用户已确认保存时不再提示
        if (getPageCache().get(SAVE_CONFIRMED) != null) {
            // Removed before returning so the flag covers only this save; a later save goes
            // through the handler again.
            getPageCache().remove(SAVE_CONFIRMED);
            return true;
        }
        return getHandler().beforeDoSaveOperation();
    }

    @Override
    public String getReportFormId() {
        return getHandler().getReportFormId();
    }

    @Override
    public void afterDeleteDisplaySchema(String schemaId) {
        getHandler().afterDeleteDisplaySchema(schemaId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Other callback ids, and any answer other than Yes, do nothing here.
        if ("CONFIRM_CALLBACK_SUMRPT_SAVE".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            // The flag must be in place before invokeOperation, because the re-run save reaches
            // beforeDoSaveOperation, which reads it.
            getPageCache().put(SAVE_CONFIRMED, "1");
            getView().invokeOperation("save");
        }
    }
}
