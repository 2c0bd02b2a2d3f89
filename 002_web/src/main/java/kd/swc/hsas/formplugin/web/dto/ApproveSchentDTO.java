/*
 * Holds one template view row. All seven fields are set only through the constructor and read
 * through getters, with no setters. It implements Serializable, and the scheme name is an
 * ILocaleString while reportSchemeName is a plain String.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 审批单模板视图：返回给模板的一行视图
 */
public class ApproveSchentDTO implements Serializable {
    /**
     * Fixed serialization version for this class's serialized form.
     */
    private static final long serialVersionUID = 1L;

    private ILocaleString schemeName;
    private String referReport;
    private Long reportScheme;
    private String payDetail;
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean isDisplayTotal;
    private String sumType;
    private String reportSchemeName;

    public ApproveSchentDTO(ILocaleString schemeName, String referReport, Long reportScheme, String payDetail,
        Boolean isDisplayTotal, String sumType, String reportSchemeName) {
        this.schemeName = schemeName;
        this.referReport = referReport;
        this.reportScheme = reportScheme;
        this.payDetail = payDetail;
        this.isDisplayTotal = isDisplayTotal;
        this.sumType = sumType;
        this.reportSchemeName = reportSchemeName;
    }

    public ILocaleString getSchemeName() {
        return schemeName;
    }

    public String getReferReport() {
        return referReport;
    }

    public Long getReportScheme() {
        return reportScheme;
    }

    public String getPayDetail() {
        return payDetail;
    }

    public Boolean getIsDisplayTotal() {
        return isDisplayTotal;
    }

    public String getSumType() {
        return sumType;
    }

    public String getReportSchemeName() {
        return reportSchemeName;
    }
}
