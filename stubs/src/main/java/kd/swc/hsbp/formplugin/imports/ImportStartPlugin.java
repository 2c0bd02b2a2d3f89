// Replacement for the shared payroll library's import start form (hsbp_importstart): the import type, the
// template download, the upload with its check, and the import itself, each through the callbacks of the
// IDataPort plug-in of the form that opened it (custom parameter "entryview": that form's page id).
// The template: row 0 the caption, row 1 the warning text, row 2 the field keys, then the head rows
// (required columns marked "*"), then the data rows.
package kd.swc.hsbp.formplugin.imports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Files;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    private static final int HEAD_START = 2;
    private List<Map<Integer, String>> dataHead;
    private List<Map<Integer, String>> dataRow;
    private List<Integer> sheetRows;
    private String fileUrl;

    @Override
    public void registerListener(java.util.EventObject e) {
        addClickListeners("btndownload", "btnok");
        ((Image) getControl("uploadfile")).addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        String types = (String) getView().getFormShowParameter().getCustomParam("showImportType");
        getModel().setValue("importtype", types == null ? "new" : types.split(",")[0]);
    }

    private IFormView entryView() {
        return getView().getView((String) getView().getFormShowParameter().getCustomParam("entryview"));
    }

    private IDataPort port() {
        return (IDataPort) ((FormView) entryView()).plugins().stream().filter(p -> p instanceof IDataPort).findFirst()
            .orElseThrow(() -> new IllegalStateException("no import port on " + entryView().getFormId()));
    }

    private ImportConfig config() {
        OnGetImportConfigEvent e = new OnGetImportConfigEvent(this);
        port().onGetImportConfig(e);
        return e.getImportConfig();
    }

    private List<EntryColumnContainer> columns() {
        LoadCustomEntryMetasEvent e = new LoadCustomEntryMetasEvent(this);
        port().loadCustomEntryMetas(e);
        return e.getEntryColumnWrapper().getContainers();
    }

    @Override
    public void click(java.util.EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btndownload".equals(key)) {
            downloadTemplate();
        } else if ("btnok".equals(key) && getPageCache().get("fileurl") != null) {
            read(getPageCache().get("fileurl"));
            importData();
        }
    }

    private void downloadTemplate() {
        ImportConfig config = config();
        OnGetImportConfigEvent named = new OnGetImportConfigEvent(this);
        port().getTemplateFileName(named);
        String fileName = named.getImportConfig() != null ? named.getImportConfig().getTemplateFileName()
            : config.getTemplateFileName();
        List<EntryColumnContainer> columns = columns();
        List<String> keys = new ArrayList<>(SWCExportEntryHelper.getEntryFieldCaptions(columns).keySet());
        BeforeWriteTemplateEvent before = new BeforeWriteTemplateEvent(this);
        port().beforeWriteTemplate(before);
        DynamicObjectCollection rows = before.getDynamicObjectCollection() != null ? before.getDynamicObjectCollection()
            : entryView().getModel().getEntryEntity((String) getView().getFormShowParameter().getCustomParam("entrykey"));
        try (SXSSFWorkbook wb = new SXSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            SXSSFSheet sheet = wb.createSheet(config.getModelName());
            sheet.createRow(0).createCell(0).setCellValue(config.getTemplateCaption());
            sheet.createRow(1).createCell(0).setCellValue(config.getTemplateWarningInfo());
            Row keyRow = sheet.createRow(HEAD_START);
            for (int i = 0; i < keys.size(); i++) {
                keyRow.createCell(i).setCellValue(keys.get(i));
            }
            int height = SWCExportEntryHelper.calcSheetHeadHeight(columns);
            String[][] head = new String[height][keys.size()];
            SWCExportEntryHelper.fillSheetHeadArray(columns, head, 0, 0);
            Map<String, Boolean> must = new HashMap<>();
            mustInput(columns, must);
            for (int r = 0; r < height; r++) {
                Row row = sheet.createRow(HEAD_START + 1 + r);
                for (int c = 0; c < keys.size(); c++) {
                    if (head[r][c] != null) {
                        boolean leaf = r == height - 1 || head[r + 1][c] == null;
                        row.createCell(c).setCellValue((leaf && must.getOrDefault(keys.get(c), false) ? "*" : "") + head[r][c]);
                    }
                }
            }
            int next = HEAD_START + 1 + height;
            for (DynamicObject data : rows) {
                Row row = sheet.createRow(next++);
                for (int c = 0; c < keys.size(); c++) {
                    Object v = data.containsProperty(keys.get(c)) ? data.get(keys.get(c)) : null;
                    row.createCell(c).setCellValue(v == null ? "" : v instanceof DynamicObject
                        ? ((DynamicObject) v).getString("number") : v instanceof java.util.Date
                        ? SWCDateTimeUtils.formatDate((java.util.Date) v) : String.valueOf(v));
                }
            }
            port().beforeDownLoadTemplate(new DownLoadTemplateEvent(this, wb));
            wb.write(out);
            getView().download(Files.put("template/" + System.nanoTime() + "/" + fileName + ".xlsx", out.toByteArray()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void mustInput(List<EntryColumnContainer> columns, Map<String, Boolean> must) {
        for (EntryColumnContainer c : columns) {
            must.put(c.getKey(), c.isMustInput());
            mustInput(c.getChildren(), must);
        }
    }

    /** The uploaded file, checked by the port; its url is kept in the page cache for the import. */
    @Override
    public void upload(UploadEvent evt) {
        String url = String.valueOf(evt.getUrls()[0]);
        read(url);
        DataImportEvent check = new DataImportEvent(this, dataHead, dataRow, new ProgressHandler(dataRow.size()), url);
        port().onValidateTemplate(check);
        if (check.getValidateResults() != null && !check.getValidateResults().isSuccess()) {
            return;
        }
        getPageCache().put("fileurl", url);
    }

    /** The file's head (keys row and caption rows, blank cells left out) and data rows (every column of the keys
     * row, blank ones as ""). */
    private void read(String url) {
        int height = SWCExportEntryHelper.calcSheetHeadHeight(columns());
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(url)); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            int width = sheet.getRow(HEAD_START) == null ? 0 : sheet.getRow(HEAD_START).getLastCellNum();
            for (int r = HEAD_START; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> cells = cells(sheet.getRow(r), r > HEAD_START && r <= HEAD_START + height);
                if (r <= HEAD_START + height) {
                    head.add(cells);
                } else if (!cells.isEmpty()) {
                    for (int c = 0; c < width; c++) {
                        cells.putIfAbsent(c, "");
                    }
                    rows.add(cells);
                    numbers.add(r);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataHead = head;
        dataRow = rows;
        sheetRows = numbers;
        fileUrl = url;
    }

    private static Map<Integer, String> cells(Row row, boolean caption) {
        Map<Integer, String> cells = new LinkedHashMap<>();
        if (row == null) {
            return cells;
        }
        DataFormatter formatter = new DataFormatter();
        for (Cell cell : row) {
            String text = cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)
                ? SWCDateTimeUtils.formatDate(cell.getDateCellValue()) : formatter.formatCellValue(cell).trim();
            if (caption && text.startsWith("*")) {
                text = text.substring(1);
            }
            if (!text.isEmpty()) {
                cells.put(cell.getColumnIndex(), text);
            }
        }
        return cells;
    }

    /** The import: the port imports the rows, the rows' errors go to an error file, then the port's afterImport. */
    private void importData() {
        ImportConfig config = config();
        if (config.getMaxRowCount() > 0 && dataRow.size() > config.getMaxRowCount()) {
            getView().showErrorNotification(String.format("引入数据不能超过%s行。", config.getMaxRowCount()));
            return;
        }
        ProgressHandler handler = new ProgressHandler(dataRow.size());
        DataImportEvent evt = new DataImportEvent(this, dataHead, dataRow, handler, fileUrl);
        port().dataImport(evt);
        if (!handler.getRowErrors().isEmpty()) {
            handler.setErrorLogFile(errorFile(handler));
        }
        port().afterImport(evt);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", handler.getTotal());
        result.put("success", handler.getSuccess());
        result.put("failed", handler.getFailedRow());
        result.put("errorFile", handler.getErrorLogFile());
        getView().showMessage(String.format("引入完成：共%s行，成功%s行，失败%s行。", handler.getTotal(), handler.getSuccess(),
            handler.getFailedRow()));
        getView().returnDataToParent(result);
        getView().close();
    }

    /** The uploaded file with each failed row's errors in a column after the data. */
    private String errorFile(ProgressHandler handler) {
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(fileUrl)); Workbook wb = new XSSFWorkbook(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheetAt(0);
            int column = sheet.getRow(HEAD_START).getLastCellNum();
            for (Map.Entry<Integer, List<String>> e : handler.getRowErrors().entrySet()) {
                sheet.getRow(sheetRows.get(e.getKey())).createCell(column).setCellValue(String.join("\n", e.getValue()));
            }
            wb.write(out);
            return Files.put("import/errors/" + System.nanoTime() + ".xlsx", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
