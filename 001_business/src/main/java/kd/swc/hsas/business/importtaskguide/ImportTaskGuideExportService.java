/*
 * Builds the import template of a task and sends it to the browser. The template and task ids come
 * from the form's custom parameters, and ImportTaskGuideImportService.getHeads supplies the
 * headers. A one-row workbook is written in memory, saved to the temporary file cache as a URL,
 * and passed to the view for download. The parser checks headers by position against the same
 * getHeads list, so the template and the parser stay aligned.
 */
package kd.swc.hsas.business.importtaskguide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * Writes the import template of a task (the fixed columns and one column a template item) and
 * offers it for download.
 */
public class ImportTaskGuideExportService {

    public void exportExcelTemplate(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        List<Map<String, String>> heads = ImportTaskGuideImportService.getHeads((Long) parameter.getCustomParam("migrationtplId"),
            (Long) parameter.getCustomParam("importTaskId"));
        // Both streams close automatically. An IOException becomes a KDBizException carrying the
        // same message.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row row = book.createSheet().createRow(0);
            for (int i = 0; i < heads.size(); i++) {
                // Row 0 receives only the display names. The keys stay in the head maps for
                // parsing.
                row.createCell(i).setCellValue(heads.get(i).get("name"));
            }
            book.write(out);
            // The file name is the task name plus the localized "_引入模板" suffix and ".xlsx".
            String fileName = parameter.getCustomParam("importTaskName") + ResManager.loadKDString("_引入模板",
                "ImportTaskGuideExportService_0", "swc-hsas-business", new Object[0]) + ".xlsx";
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(out.toByteArray()), 5000);
            view.download(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
