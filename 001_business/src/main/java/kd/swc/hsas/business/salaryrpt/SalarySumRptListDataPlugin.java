/*
 * Builds the salary summary report as an in-memory DataSet. It splits the display scheme's columns
 * into dimension fields and salary item numbers. It then filters hsas_calperson by organization,
 * period, optional selections and the grid's common filters. Each person's calculation result is
 * added, per item, into a group keyed by that person's dimension values. Groups become rows in
 * first-seen order, and an optional total row with empty dimension cells comes last.
 */
package kd.swc.hsas.business.salaryrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬汇总表取数：核算人员的核算结果按显示方案的维度列汇总项目值
 */
public class SalarySumRptListDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject scheme = SalaryRptService.queryRptDisplaySchemeObj(filter.getDynamicObject("displayscheme").getLong("id"));
        List<String> dims = new ArrayList<>(10);
        Map<String, Long> items = new LinkedHashMap<>(16);
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        for (DynamicObject column : scheme.getDynamicObjectCollection("entryentity")) {
            String field = column.getString("fieldvalue");
            // A column is a dimension only when isdimension is the string 1; every other column is
            // read as a salary item number.
            if ("1".equals(column.getString("isdimension"))) {
                dims.add(field);
            } else {
                DynamicObject item = itemHelper.queryOne("id", new QFilter[] {new QFilter("number", "=", field)});
                // An item number with no hsas_salaryitem row keeps its column but maps to id 0.
                items.put(field, item == null ? 0L : item.getLong("id"));
            }
        }
        QFilter personFilter = new QFilter("caltask.org.id", "=", filter.getLong("org"));
        personFilter.and(periodFilter(filter));
        // 核算组、核算场景、人员组、核算币别选了才过滤，再加过滤表格的条件
        String[][] choices = {{"payrollgroup", "caltask.payrollgroup.id"}, {"payrollscene", "caltask.payrollscene.id"},
            {"empgroup", "salaryfilev.empgroup.id"}, {"calcurrency", "caltask.payrollgroupv.currency.id"}};
        for (String[] choice : choices) {
            long id = filter.getLong(choice[0]);
            // An id of 0 means the option was left empty, so it adds no condition. For example,
            // choosing only a payroll group adds just caltask.payrollgroup.id = that id.
            if (id != 0L) {
                personFilter.and(choice[1], "=", id);
            }
        }
        filter.getCommFilter().forEach(personFilter::and);
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>(16);
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_caltable");
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query(new QFilter[] {personFilter})) {
            List<Object> key = new ArrayList<>(dims.size());
            // Persons with equal dimension values share one key, because List equality compares
            // elements. With no dimensions, every person falls into a single group.
            dims.forEach(dim -> key.add(person.get(path(dim))));
            BigDecimal[] sums = groups.computeIfAbsent(key, k -> zeros(items.size()));
            // Loads one result per person, then scans items against entries in nested loops.
            DynamicObject result = resultHelper.loadSingle(person.getLong("calresultid"));
            int i = 0;
            // sums follows the insertion order of items, which is also the column order used when
            // rows are built.
            for (Long itemId : items.values()) {
                for (DynamicObject value : result.getDynamicObjectCollection("hsas_caltableentry")) {
                    // Null amounts are skipped, and every entry with a matching item is added.
                    if (value.getLong("salaryitem") == itemId && value.getBigDecimal("calamountvalue") != null) {
                        sums[i] = sums[i].add(value.getBigDecimal("calamountvalue"));
                    }
                }
                i++;
            }
        }
        List<String> names = new ArrayList<>(dims);
        names.addAll(items.keySet());
        DataType[] types = new DataType[names.size()];
        Arrays.fill(types, DataType.AnyType);
        DataSetBuilder builder = Algo.create("hsas.salarysumrpt")
            .createDataSetBuilder(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types));
        BigDecimal[] totals = zeros(items.size());
        for (Map.Entry<List<Object>, BigDecimal[]> group : groups.entrySet()) {
            List<Object> row = new ArrayList<>(group.getKey());
            row.addAll(Arrays.asList(group.getValue()));
            builder.append(row.toArray());
            for (int i = 0; i < totals.length; i++) {
                totals[i] = totals[i].add(group.getValue()[i]);
            }
        }
        // 合计行：维度列为空
        if (Boolean.TRUE.equals(filter.getBoolean("isshowtotal"))) {
            Object[] row = new Object[names.size()];
            // Sums go after the dimension slots, which stay null. For example, with 2 dimensions
            // and 3 items the row is [null, null, t1, t2, t3].
            System.arraycopy(totals, 0, row, dims.size(), totals.length);
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * 薪资期间：A 按发薪日期区间，B 按发薪年月区间，C 按期间
     */
    private static QFilter periodFilter(FilterInfo filter) {
        switch (filter.getString("period")) {
            case "A":
                return new QFilter("caltask.payrolldate", ">=", filter.getDate("belongstartdate"))
                    .and(new QFilter("caltask.payrolldate", "<=", filter.getDate("belongenddate")));
            case "B":
                // B covers whole months, from the first day of the start month up to but not
                // including the first day of the month after the end month. For example, a March
                // start and a May end give [1 March, 1 June). Any period value other than A or B
                // selects by period id.
                return new QFilter("caltask.payrolldate", ">=", monthStart(filter.getDate("startperiod"), 0))
                    .and(new QFilter("caltask.payrolldate", "<", monthStart(filter.getDate("endperiod"), 1)));
            default:
                return new QFilter("caltask.period.id", "=", filter.getLong("calperiod"));
        }
    }

    private static Date monthStart(Date date, int months) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        // The month is shifted before the day is set to 1. For example, 31 January plus 1 month
        // becomes the end of February, and setting the day then gives 1 February.
        cal.add(java.util.Calendar.MONTH, months);
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 方案列的实体字段在核算人员上的路径
     */
    private static String path(String field) {
        // Rewrites the scheme's entity-name prefixes into the person's reference fields; fields
        // without those prefixes pass through unchanged.
        return field.replace("hsas_calpayrolltask.", "caltask.").replace("hsas_salaryfile.", "salaryfile.");
    }

    private static BigDecimal[] zeros(int size) {
        BigDecimal[] values = new BigDecimal[size];
        Arrays.fill(values, BigDecimal.ZERO);
        return values;
    }
}
