/*
 * Shared spreadsheet export steps. It turns a header map into an ordered list of key/name columns,
 * and saves a workbook to a temporary-file cache, returning its address. It also writes paged
 * string rows under a caption row into a streamed workbook and uploads it as an attachment. The
 * attachment's address, full progress and the total then go into the page cache under keys
 * suffixed with the task id. These progress keys are the same ones the detail export updates page
 * by page, so the view follows a single progress stream.
 */
package kd.swc.hsas.business.cal.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 引出数据的公共处理：表头转换、写出文件
 */
public class SWCExportDataHelper {
    private static final Log LOGGER = LogFactory.getLog(SWCExportDataHelper.class);
    /**
     * Lifetime of the temporary file in seconds, i.e. two hours.
     */
    private static final int FILE_TIMEOUT_SECONDS = 7200;

    /**
     * 表头 key -> 列名 转为按列顺序的 {key, name} 列表
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
        // Each column is its own two-entry map, in the header map's iteration order.
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            Map<String, String> column = new HashMap<>(2);
            column.put("key", header.getKey());
            column.put("name", header.getValue());
            headList.add(column);
        }
        return headList;
    }

    /**
     * 工作簿写入临时文件，返回下载地址
     */
    public static String safeWriteFile(Workbook workbook, String fileName) throws IOException {
        // The whole workbook is buffered in memory before saving; the returned address is the
        // cache URL of the file named with an .xlsx suffix.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT_SECONDS);
        }
    }

    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        return safeWriteFile(workbook, fileName);
    }

    /**
     * 分页数据连同表头写入一个工作簿，上传后把地址与进度放入页面缓存
     */
    public static void writePages(IFormView view, String fileName, Map<String, String> headers, List<List<List<String>>> pages,
        String taskId, int totalCount) {
        try (SXSSFWorkbook wb = new SXSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            // Row 0 holds the captions in the map's value order, which must match the order of
            // values in each data row.
            Row head = sheet.createRow(0);
            int col = 0;
            for (String caption : headers.values()) {
                head.createCell(col++).setCellValue(caption);
            }
            // Data rows start at index 1 and run across pages in list order, so the page order in
            // the list is the row order in the sheet.
            int rowIndex = 1;
            for (List<List<String>> page : pages) {
                for (List<String> values : page) {
                    Row row = sheet.createRow(rowIndex++);
                    for (int i = 0; i < values.size(); i++) {
                        row.createCell(i).setCellValue(values.get(i));
                    }
                }
            }
            wb.write(out);
            // The upload path groups files by task id.
            String path = "/export/" + taskId + "/" + fileName + ".xlsx";
            String url = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(fileName + ".xlsx", path, new ByteArrayInputStream(out.toByteArray())));
            SWCPageCache pageCache = new SWCPageCache(view);
            pageCache.put("url" + taskId, url);
            // Progress is set to 100 and completed to the total only after the upload returns. An
            // IOException is logged and leaves these keys and the url unset.
            pageCache.put("progress" + taskId, 100);
            pageCache.put("complete" + taskId, totalCount);
            pageCache.saveChanges();
        } catch (IOException e) {
            LOGGER.error("export write error", e);
        }
    }
}
