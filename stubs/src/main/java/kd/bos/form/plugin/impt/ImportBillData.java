// Stand-in for the platform's imported bill: its rows in the file and its data.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, int endIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
