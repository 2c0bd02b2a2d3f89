// Stand-in for the platform's decimal list column.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;
    private int summary;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
