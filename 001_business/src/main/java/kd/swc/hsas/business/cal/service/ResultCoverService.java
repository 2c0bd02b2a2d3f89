/*
 * Builds and checks the Excel import template used either for overriding calculation results
 * (cover type "2") or for segmented override data. The template is one sheet with three rows: a
 * title, an instruction line and a header of employee number, name and salary item names. The item
 * names come from the calculation rule of the payroll task through itemNames, which feeds both the
 * export and the header check. The cover type only changes the title text.
 */
package kd.swc.hsas.business.cal.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算结果覆盖（coverType 2）与分段覆盖数据的引入模板：标题、说明、列名三行表头，列为工号、姓名与计算规则的薪酬项目
 */
public class ResultCoverService {
    /**
     * Number of leading columns (employee number and name); salary item columns start at index 2.
     */
    private static final int FIXED_COLUMNS = 2;
    /**
     * Any value other than "2", null included, selects the segmented override title.
     */
    private final String coverType;

    public ResultCoverService(String coverType) {
        this.coverType = coverType;
    }

    private String title() {
        return "2".equals(coverType)
            ? ResManager.loadKDString("计算结果覆盖", "ResultCoverService_0", "swc-hsas-business")
            : ResManager.loadKDString("分段覆盖数据", "ResultCoverService_1", "swc-hsas-business");
    }

    /**
     * 核算任务计算规则中的薪酬项目名称，不计个税时不含个税项目
     */
    private List<String> itemNames(Long taskId, boolean isTaxCal) {
        // Reads the task's calculation rule version id, then loads that rule's item rows; names
        // keep the order the query returns them in.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("calrulev.id", taskId);
        List<String> names = new ArrayList<>(16);
        for (DynamicObject item : new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
            "calruleitementry.salaryitem.name,calruleitementry.salaryitem.taxtag",
            new QFilter[] {new QFilter("id", "=", task.getLong("calrulev.id"))})) {
            String taxTag = item.getString("calruleitementry.salaryitem.taxtag");
            // Tax tags "1" and "2" mark tax items and are dropped only when isTaxCal is false; for
            // example, tag "1" with isTaxCal false is skipped, while a row with any other tag is
            // always kept.
            if (isTaxCal || !("1".equals(taxTag) || "2".equals(taxTag))) {
                names.add(item.getString("calruleitementry.salaryitem.name"));
            }
        }
        return names;
    }

    public void exportExcelTemplate(IFormView view, Boolean isTaxCal) {
        // The cast expects the custom parameter taskId to hold a Long.
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet(title());
            sheet.createRow(0).createCell(0).setCellValue(title());
            sheet.createRow(1).createCell(0).setCellValue(ResManager.loadKDString("工号必填；薪酬项目填写覆盖后的值。",
                "ResultCoverService_2", "swc-hsas-business"));
            Row head = sheet.createRow(2);
            head.createCell(0).setCellValue(ResManager.loadKDString("工号", "ResultCoverService_3", "swc-hsas-business"));
            head.createCell(1).setCellValue(ResManager.loadKDString("姓名", "ResultCoverService_4", "swc-hsas-business"));
            // A null isTaxCal counts as false, so tax items are left out of the header.
            List<String> items = itemNames(taskId, Boolean.TRUE.equals(isTaxCal));
            for (int i = 0; i < items.size(); i++) {
                // Item i goes to column 2 + i, so the first item lands in column 2, right after
                // name.
                head.createCell(FIXED_COLUMNS + i).setCellValue(items.get(i));
            }
            wb.write(out);
            // The workbook bytes are saved to the temporary file cache under the title plus the
            // template suffix, and the view downloads the returned URL.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(title() + "引入模板.xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
            view.download(url);
        } catch (IOException e) {
            // IO failures while writing the workbook are rethrown as unchecked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 表头须有三行，第三行为工号、姓名与核算任务计算规则中的薪酬项目
     */
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // Fewer than three header rows cannot hold the column-name row at index 2.
        if (dataHead.size() < 3) {
            return false;
        }
        Map<Integer, String> columns = dataHead.get(2);
        // Columns 0 and 1 must equal the same localized strings that the export writes.
        if (!ResManager.loadKDString("工号", "ResultCoverService_3", "swc-hsas-business").equals(columns.get(0))
            || !ResManager.loadKDString("姓名", "ResultCoverService_4", "swc-hsas-business").equals(columns.get(1))) {
            return false;
        }
        // Tax items are always allowed here, so a template exported with or without them passes.
        // Any column not among the rule's items fails the check, but leaving items out does not.
        List<String> items = itemNames(taskId, true);
        // A header with only columns 0 and 1 passes, because allMatch on an empty stream is true.
        return columns.entrySet().stream().filter(e -> e.getKey() >= FIXED_COLUMNS)
            .allMatch(e -> items.contains(e.getValue()));
    }

    /**
     * 薪酬项目列不重复时返回true
     */
    public boolean checkItemDuplicate(Map<Integer, String> columns) {
        // Returns false at the first name seen twice among the columns from index 2 on; for
        // example, items A, B, A give false on the second A.
        Set<String> seen = new HashSet<>(columns.size());
        return columns.entrySet().stream().filter(e -> e.getKey() >= FIXED_COLUMNS).allMatch(e -> seen.add(e.getValue()));
    }
}
