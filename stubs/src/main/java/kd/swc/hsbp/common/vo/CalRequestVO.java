// Replacement for the shared payroll library's calculation request view: a request, its run status and queue order.
package kd.swc.hsbp.common.vo;

public class CalRequestVO {
    private final Long fid;
    private final String runStatus;
    private final int order;

    public CalRequestVO(Long fid, String runStatus, int order) {
        this.fid = fid;
        this.runStatus = runStatus;
        this.order = order;
    }

    public Long getFid() {
        return fid;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public int getOrder() {
        return order;
    }
}
