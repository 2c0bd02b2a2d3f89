// Replacement for the shared payroll library's helper that builds common forms to show.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.runner.DataStore;
import kd.bos.runner.Values;

public class SWCShowFormServiceHelper {
    /** The operation result dialog (hsbp_operationresult) with its title and failure messages. */
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> failList) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsbp_operationresult");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("operateName", operateName);
        p.setCustomParam("title", title);
        p.setCustomParam("failList", failList == null ? new ArrayList<>() : new ArrayList<>(failList));
        return p;
    }

    public static boolean isExists(Object pk, String formId) {
        return DataStore.get().exists(formId, Values.toLong(pk));
    }

    /** Audit status A (saved) opens for edit, B submitted, C audited. */
    public static BillOperationStatus getBillOperationStatus(String status) {
        if ("B".equals(status)) {
            return BillOperationStatus.SUBMIT;
        }
        return "C".equals(status) ? BillOperationStatus.AUDIT : BillOperationStatus.EDIT;
    }

    /** The edit form of the list's focused record, in a new tab. */
    public static BaseShowParameter getBaseShowParameter(IListView listView) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(listView.getBillFormId());
        p.setPkId(listView.getFocusRowPkId());
        p.setStatus(OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }
}
