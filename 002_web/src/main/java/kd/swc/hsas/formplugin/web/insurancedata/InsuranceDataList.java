/*
 * Opens other forms from two list operations and leaves every other operation key unhandled.
 * donothing_viewdata shows the data of the current row, and donothing_viewpushlog opens the
 * hcsi_insurpushlog list in a new main tab.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class InsuranceDataList extends SWCDataBaseList {
    public static final String DONOTHING_VIEWPUSHLOG = "donothing_viewpushlog";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "donothing_viewdata":
                IListView view = (IListView) this.getView();
                ListSelectedRow currentSelectedRowInfo = view.getCurrentSelectedRowInfo();
                // Takes the primary key of the current row, cast to Long, as the single record to
                // show.
                Long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
                ListShowParameter form = ShowFormHelper.createShowListForm("hsas_insurancedataview", false, 0, true);
                // The list keeps the hsas_insurancedataview entity passed to createShowListForm,
                // while its form ID is switched to hsas_insurancedataf7.
                form.setFormId("hsas_insurancedataf7");
                // dataId is the key that InsuranceDataListPlugin.setFilter reads to keep only rows
                // whose insurancedata equals this ID.
                form.setCustomParam("dataId",primaryKeyValue);
                view.showForm(form);
                break;
            case DONOTHING_VIEWPUSHLOG:
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId("hcsi_insurpushlog");
                listShowParameter.setFormId("bos_list");
                // 设置表单有权限
                listShowParameter.setHasRight(true);

                listShowParameter.setCustomParam("isHsas", Boolean.TRUE);
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

}
