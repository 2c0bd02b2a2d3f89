// Stand-in for the platform's report list control: its model, and the export of the report's columns and the
// rows of its last query to a workbook in the file store.
package kd.bos.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;
import kd.bos.runner.FormRunner;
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
            DynamicObjectCollection rows = view instanceof ReportView ? ((ReportView) view).rows() : new DynamicObjectCollection();
            List<String> columns = new ArrayList<>();
            if (rows.getDynamicObjectType() != null) {
                rows.getDynamicObjectType().getProperties().forEach(p -> columns.add(p.getName()));
            }
            for (int r = 0; r <= rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < columns.size(); c++) {
                    Object v = r == 0 ? columns.get(c) : FormRunner.plain(rows.get(r - 1).get(columns.get(c)));
                    row.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            book.write(out);
            return Files.put("export/" + view.getPageId() + "/" + view.getFormId() + ".xlsx", out.toByteArray())
                + "?attachId=" + view.getPageId();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
