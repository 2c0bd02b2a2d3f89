// Stand-in for the platform's list query field: its key and summary kind (1: sum).
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private int summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
