// Replacement for the shared payroll library's calculation requests: hsas_calrequest records.
package kd.swc.hsbp.business.calrequest;

import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import java.util.Set;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
