/*
 * Collects data rows across calls to addData and returns the same live list to the writer, so rows
 * added after getData are visible through it.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 写入工作簿的数据行
 */
public abstract class PageBatchDataProvider {
    private final List<Map<String, Object>> data = new ArrayList<>(16);

    public PageBatchDataProvider addData(List<Map<String, Object>> rows) {
        data.addAll(rows);
        return this;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }
}
