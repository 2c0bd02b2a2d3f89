package kd.swc.hsas.business.payrolltask.service;

import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.bos.permission.api.HasPermOrgResult;
import java.util.List;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务服务
 */
public class PayRollTaskService {
    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    /**
     * Limits the period field to the periods of the period type; an unknown period type is shown as an
     * error and returns true (invalid).
     */
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugin, Long periodTypeId) {
        if (periodTypeId == null || !new SWCDataServiceHelper("hsas_periodtype").isExists(periodTypeId)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("薪资方案的期间类型不存在，请重新选择。",
                "PayRollTaskService_0", "swc-hsas-business", new Object[0]));
            return true;
        }
        BasedataEdit period = plugin.getView().getControl("period");
        period.setQFilter(new QFilter("periodtype", "=", periodTypeId));
        return false;
    }

    /** The payroll group's scene history in effect on the date, to pick one scene from. */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date date) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrpschis", false);
        QFilter filter = new QFilter("payrollgroup", "=", payRollGrpId).and("effectivedate", "<=", date)
            .and(new QFilter("expirationdate", ">=", date).or(new QFilter("expirationdate", "is null", null)));
        showParameter.getListFilterParameter().getQFilters().add(filter);
        return showParameter;
    }

    /**
     * Limits payroll groups to the orgs the user may view payroll tasks of.
     */
    public static void setOrgAuthorFilter(List<QFilter> filters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_calpayrolltask",
            "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
    }
}
