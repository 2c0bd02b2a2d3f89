/*
 * Finds salary files for employment records by date. For each input map it applies the filter from
 * matchFilter. It returns, in input order, one map per input holding the match count and the
 * matched records.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案服务
 */
public class SalaryFileServiceHelper {

    /**
     * 按任职经历与日期匹配薪资档案：每个参数 {depEmpId, endDate} 得到 {queryRowCount, matchSalaryFileVers}，
     * 档案的发薪期间（发薪开始日期至发薪结束日期，结束日期为空表示未结束）需包含该日期
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salaryfile");
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            // The casts require depEmpId to be a Long and endDate to be a java.util.Date; any
            // other type throws ClassCastException.
            DynamicObject[] files = orm.query(matchFilter((Long) param.get("depEmpId"), (Date) param.get("endDate")));
            Map<String, Object> match = new HashMap<>(2);
            match.put("queryRowCount", files.length);
            match.put("matchSalaryFileVers", Arrays.asList(files));
            result.add(match);
        }
        return result;
    }

    public static QFilter[] matchFilter(Long depEmpId, Date date) {
        // Both bounds are inclusive, so a date equal to startpaydate or to endpaydate still
        // matches. A null endpaydate matches every date from startpaydate onward.
        return new QFilter[]{new QFilter("depemp.id", "=", depEmpId), new QFilter("startpaydate", "<=", date),
                new QFilter("endpaydate", "is null", null).or(new QFilter("endpaydate", ">=", date))};
    }
}
