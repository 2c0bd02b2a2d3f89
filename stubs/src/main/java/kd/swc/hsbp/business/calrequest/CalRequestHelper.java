// Replacement for the shared payroll library's calculation requests: hsas_calrequest records.
package kd.swc.hsbp.business.calrequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.vo.CalRequestVO;

public class CalRequestHelper {
    public static Long saveCalRequest(Long calTaskId, int personCount, String calType, String runStatus, Long recordId,
        String batchNum) {
        DynamicObject request = BusinessDataServiceHelper.newDynamicObject("hsas_calrequest");
        request.set("caltask", calTaskId);
        request.set("personcount", personCount);
        request.set("caltype", calType);
        request.set("runstatus", runStatus);
        request.set("calrecord", recordId);
        request.set("batchnum", batchNum);
        request.set("createtime", new Date());
        return DataStore.get().save(request);
    }

    /** The queuing and running requests by creation time; a queuing one's order is its place in the queue. */
    public static List<CalRequestVO> loadAllRequestWithOrder() {
        List<DynamicObject> requests = DataStore.get().find("hsas_calrequest", new QFilter("runstatus", "in",
            new String[] {CalRequestStatusEnum.QUEUING.getCode(), CalRequestStatusEnum.DOING.getCode()}));
        requests.sort(Comparator.comparing((DynamicObject r) -> r.getDate("createtime"), Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(r -> r.getLong("id")));
        List<CalRequestVO> result = new ArrayList<>(requests.size());
        int order = 0;
        for (DynamicObject request : requests) {
            String runStatus = request.getString("runstatus");
            result.add(new CalRequestVO(request.getLong("id"), runStatus,
                CalRequestStatusEnum.QUEUING.getCode().equals(runStatus) ? ++order : 0));
        }
        return result;
    }

    public static int getCalRequestCountByBatchNum(String batchNum) {
        return DataStore.get().find("hsas_calrequest", new QFilter("batchnum", "=", batchNum)).size();
    }
}
