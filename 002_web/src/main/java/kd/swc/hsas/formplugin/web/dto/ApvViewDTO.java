/*
 * Mutable bean with a getter and setter for each of its three fields: the report reference and
 * scheme name as Strings and the report scheme as a Long. Each field stays null until its setter
 * is called.
 */
package kd.swc.hsas.formplugin.web.dto;

/**
 * 审批单模板已有视图
 */
public class ApvViewDTO {
    private String referreport;
    private String schemename;
    private Long reportscheme;

    public String getReferreport() {
        return referreport;
    }

    public void setReferreport(String referreport) {
        this.referreport = referreport;
    }

    public String getSchemename() {
        return schemename;
    }

    public void setSchemename(String schemename) {
        this.schemename = schemename;
    }

    public Long getReportscheme() {
        return reportscheme;
    }

    public void setReportscheme(Long reportscheme) {
        this.reportscheme = reportscheme;
    }
}
