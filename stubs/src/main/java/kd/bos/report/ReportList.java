// Stand-in for the platform's report list control: its model, and the export of the report's parameters
// (its query is the report's own plug-in, not in the project) to a workbook in the file store.
package kd.bos.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.control.Control;
import kd.bos.runner.Files;

public class ReportList extends Control {
    private final AbstractReportListModel reportModel = new AbstractReportListModel();

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }

    public void setHasSettingRow(boolean hasSettingRow) {
    }

    public String exportExcel() {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(view.getFormId());
            int i = 0;
            for (Map.Entry<String, Object> p : view.getFormShowParameter().getCustomParams().entrySet()) {
                Row row = sheet.createRow(i++);
                row.createCell(0).setCellValue(p.getKey());
                row.createCell(1).setCellValue(String.valueOf(p.getValue()));
            }
            book.write(out);
            return Files.put("export/" + view.getPageId() + "/" + view.getFormId() + ".xlsx", out.toByteArray())
                + "?attachId=" + view.getPageId();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
