// Replacement for the shared payroll library's field node of a report's display configuration.
package kd.swc.hsbp.business.report;

public class RptShowNodeVo {
    private String number;
    private String name;
    private String moreFilterName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMoreFilterName() {
        return moreFilterName;
    }

    public void setMoreFilterName(String moreFilterName) {
        this.moreFilterName = moreFilterName;
    }
}
