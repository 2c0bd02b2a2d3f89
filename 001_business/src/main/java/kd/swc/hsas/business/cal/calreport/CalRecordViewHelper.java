/*
 * Loads a calculation record's header fields, including its task and creator. It also sums up the
 * record's detail rows of one status into groups keyed by failure module, error item and failure
 * message, each group carrying a count.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算报告：核算记录与其失败分组
 */
public class CalRecordViewHelper {

    public DynamicObject getCalReportInfoById(Long calReportId) {
        return new SWCDataServiceHelper("hsas_calrecord").queryOne(
            "id,optype,calstatus,totalcount,sucesscount,failcount,salaryitemcount,calversionno,starttime,endtime,"
                + "caltask.id,caltask.number,caltask.name,creator.name", calReportId);
    }

    /**
     * 核算记录中该状态的详细数据，按错误模块、错误项、错误原因分组计数
     */
    public List<Map<String, Object>> getCalFailGroupInfo(long recordId, String calStatus) {
        // Only detail rows of the given record and status are read, and the query sorts them by
        // the three grouping fields.
        QFilter filter = new QFilter("record.id", "=", recordId).and("calstatus", "=", calStatus);
        // Keyed by the three-value list, so equal triples share one group; the linked map keeps
        // groups in first-seen order, which follows the query's sort.
        Map<List<String>, Map<String, Object>> groups = new LinkedHashMap<>(16);
        for (DynamicObject detail : new SWCDataServiceHelper("hsas_caldetail").queryOriginalCollection(
            "failtype,errorelement,failmsg", new QFilter[] {filter}, "failtype,errorelement,failmsg")) {
            List<String> key = Arrays.asList(detail.getString("failtype"), detail.getString("errorelement"),
                detail.getString("failmsg"));
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> info = new LinkedHashMap<>(4);
                info.put("failType", k.get(0));
                info.put("errorElement", k.get(1));
                info.put("failMsg", k.get(2));
                info.put("count", 0);
                return info;
            });
            // Example: three rows with the same module, item and message give one group whose
            // count goes 1, 2, 3. A null field still forms a usable key, because list equality
            // accepts nulls.
            group.put("count", (Integer) group.get("count") + 1);
        }
        return new ArrayList<>(groups.values());
    }
}
