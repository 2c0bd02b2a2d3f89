// Replacement for the shared payroll library's report type: the entity a report queries and the one its permissions are on.
package kd.swc.hsbp.business.report;

public class RptTypeVo {
    private String queryEntityNum;
    private String permEntityNum;

    public String getQueryEntityNum() {
        return queryEntityNum;
    }

    public void setQueryEntityNum(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
    }

    public String getPermEntityNum() {
        return permEntityNum;
    }

    public void setPermEntityNum(String permEntityNum) {
        this.permEntityNum = permEntityNum;
    }
}
