/*
 * Replaces the list's hyperlink action. It loads the caltask of the focused hsas_calbizdatarel row
 * and opens that payroll task read-only in a new main tab.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 业务数据使用详情列表：核算任务与核算期间的关联，点击核算任务查看任务
 */
public class BizCalTaskCalPeriodRel extends SWCDataBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The event is cancelled first, so the platform's own link handling never runs, even when
        // no task is found below.
        args.setCancel(true);
        Object relId = ((IListView) getView()).getFocusRowPkId();
        DynamicObject rel = new SWCDataServiceHelper("hsas_calbizdatarel").queryOne("caltask", relId);
        // Nothing opens if the relation row is gone or has no task.
        if (rel == null || rel.getDynamicObject("caltask") == null) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hsas_calpayrolltask");
        // The task's id is read through the relation's caltask.id path, the same field that was
        // just loaded.
        showParameter.setPkId(rel.getLong("caltask.id"));
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }
}
