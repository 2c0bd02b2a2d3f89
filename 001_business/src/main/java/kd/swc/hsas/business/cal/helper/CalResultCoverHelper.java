/*
 * Supports importing calculation-result overrides. It reads an uploaded spreadsheet's first sheet
 * into header and data rows of column-indexed text. It reads import counters from an application
 * cache region named by a key pattern and the task id. It also forwards a percentage to the
 * background task whose id is stored for that import.
 */
package kd.swc.hsas.business.cal.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.fileservice.FileServiceFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 计算结果覆盖引入
 */
public class CalResultCoverHelper {
    /**
     * Rows 0 to 2 of the sheet are header rows.
     */
    private static final int HEAD_ROWS = 3;

    public static ResultCoverService getResultCoverService(String coverType) {
        return new ResultCoverService(coverType);
    }

    /**
     * 读取第一个工作表：前三行为表头，其余非空行为数据，每行为列号到文本
     */
    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        // Formats each cell as its displayed text, so numbers and dates come out as shown in the
        // sheet rather than as raw values.
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> values = new LinkedHashMap<>(16);
                // Cell iteration skips cells that were never created, so a row's map can have gaps
                // in its column indexes.
                for (Cell cell : row) {
                    values.put(cell.getColumnIndex(), formatter.formatCellValue(cell));
                }
                // Header rows are kept even when blank, while later rows are dropped when every
                // cell text is empty. Rows missing from the file are skipped by the iterator, so
                // dataHead can hold fewer than three maps.
                if (row.getRowNum() < HEAD_ROWS) {
                    dataHead.add(values);
                } else if (values.values().stream().anyMatch(v -> !v.isEmpty())) {
                    dataRow.add(values);
                }
            }
        } catch (IOException e) {
            // IO failures reach the caller as unchecked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 引入进度：总数、成功数、失败数
     */
    public static Map<String, Integer> getImportProgressMap(Long taskId, String cacheKey) {
        // cacheKey is a format pattern whose placeholder takes the task id.
        ISWCAppCache appCache = SWCAppCache.get(String.format(cacheKey, taskId));
        Map<String, Integer> progress = new HashMap<>(4);
        for (String key : new String[] {"totalcount", "successcount", "failcount"}) {
            Integer value = appCache.get(key, Integer.class);
            // Counters not yet set are left out rather than defaulting to 0.
            if (value != null) {
                progress.put(key, value);
            }
        }
        return progress;
    }

    /**
     * 同步后台任务（悬浮进度）的进度
     */
    public static void updateImportFloatingProcess(int percentage, Long taskId) {
        String bgTaskId = SWCAppCache.get(String.format("resultcoverimport_bggroud_taskid_%s", taskId))
            .get("bgTaskId", String.class);
        // Without a stored background task id, the progress update is skipped.
        if (bgTaskId != null) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, null, null);
        }
    }
}
