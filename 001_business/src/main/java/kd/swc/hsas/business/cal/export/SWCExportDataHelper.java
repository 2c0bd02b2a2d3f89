package kd.swc.hsas.business.cal.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;

/**
 * 引出数据的公共处理：表头转换、写出文件
 */
public class SWCExportDataHelper {
    private static final int FILE_TIMEOUT_SECONDS = 7200;

    /**
     * 表头 key -> 列名 转为按列顺序的 {key, name} 列表
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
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
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT_SECONDS);
        }
    }

    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        return safeWriteFile(workbook, fileName);
    }
}
