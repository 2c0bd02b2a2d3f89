// Replacement for the shared payroll library's calculation requests: hsas_calrequest records.
package kd.swc.hsbp.business.calrequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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

    /** The tasks with a calculation request queuing or running. */
    public static Set<Long> getCalingTask() {
        Set<Long> tasks = new HashSet<>(16);
        QFilter filter = new QFilter("runstatus", "in",
            Arrays.asList(CalRequestStatusEnum.QUEUING.getCode(), CalRequestStatusEnum.DOING.getCode()));
        for (DynamicObject request : QueryServiceHelper.query("hsas_calrequest", "caltask.id", filter.toArray())) {
            tasks.add(request.getLong("caltask.id"));
        }
        return tasks;
    }

    /** The calculation request list. */
    public static ListShowParameter getCalRequestListForm() {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrequest");
        show.getOpenStyle().setShowType(ShowType.Modal);
        return show;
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
