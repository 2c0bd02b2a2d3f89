/*
 * Holds the counts for a batch delete's progress: the total planned, how many finished and how
 * many failed. The setters store values as given, and the class makes no check on how the three
 * relate.
 */
package kd.swc.hsas.business.progress;

/**
 * 核算人员批量操作（删除）进度
 */
public class CalPersonOPProgressInfo {
    private int total;
    private int finish;
    private int fail;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }
}
