/*
 * Hands extensions the calculation-record ids and pay-detail ids chosen for a report or pay-detail
 * list, and either list may be swapped; the entity id and referenced report stay fixed after
 * construction.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.List;

/**
 * 审批单明细打开报表或发放明细列表前事件：扩展可替换核算记录与发放明细
 */
public class ApproveInvokeReportFormEvent {
    private List<Long> calPersonIds;

    private List<Long> payDetailIds;

    private String entityId;

    private String referReport;

    /**
     * Both lists are kept by reference, so an extension can also edit them in place instead of
     * calling the setters.
     */
    public ApproveInvokeReportFormEvent(List<Long> calPersonIds, List<Long> payDetailIds, String entityId,
        String referReport) {
        this.calPersonIds = calPersonIds;
        this.payDetailIds = payDetailIds;
        this.entityId = entityId;
        this.referReport = referReport;
    }

    public List<Long> getCalPersonIds() {
        return calPersonIds;
    }

    public void setCalPersonIds(List<Long> calPersonIds) {
        this.calPersonIds = calPersonIds;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public void setPayDetailIds(List<Long> payDetailIds) {
        this.payDetailIds = payDetailIds;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getReferReport() {
        return referReport;
    }
}
