/*
 * Embeds a multi-select list of unresolved hsas_approveschememsg records into the "flexpanelap"
 * container, filtered by the approval bill template rules, and lets the user either ignore the
 * selected messages or open a modal form for dealing with them. The embedded list's page id is
 * kept in the page cache under "approveSchemeMsgPageId", which is how later selection reads find
 * the child list view. Both operations first check a modify permission on hsas_approvebilltpl and
 * cancel when it is missing. Ignoring goes through a confirm dialog and then marks the selected
 * messages solved. The deal form reports back through a close callback. After either path, the
 * page closes itself when no unresolved messages remain; otherwise the embedded list is shown
 * again.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 更新优化审批报表信息
 */
public class ApproveSchemeModifyListPlugin extends AbstractListPlugin {

    /**
     * Runs before each data binding, so the embedded message list is rebuilt whenever this page
     * binds its data.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 加载子列表
        dealSchemeModify();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate to read the operation key that picks the
        // branch below.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // 忽略本次更新
            case "ignoremodify":
                // Without the fixed modify permission on hsas_approvebilltpl, the operation is
                // cancelled and the message is both shown and set as the cancel message, so
                // ignoreModify never runs.
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_approvebilltpl", "4715a0df000000ac")) {
                    // 无“薪资审批单模板”的“修改”权限，请联系管理员。
                    String msg = ResManager.loadKDString("无“薪资审批单模板”的“修改”权限，请联系管理员。",
                        "CalApproveBillTplTips_57", "swc-hsas-formplugin", new Object[0]);
                    getView().showErrorNotification(msg);
                    args.setCancel(true);
                    args.setCancelMessage(msg);
                    return;
                }
                // Only asks for confirmation here; the actual update happens later in
                // confirmCallBack under the id "ignoreConfirm".
                ignoreModify();
                break;
            case "dealmodify":
                // The same permission check as the ignore branch, so neither action can reach its
                // dialog without modify rights.
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_approvebilltpl", "4715a0df000000ac")) {
                    // 无“薪资审批单模板”的“修改”权限，请联系管理员。
                    String msg = ResManager.loadKDString("无“薪资审批单模板”的“修改”权限，请联系管理员。",
                        "CalApproveBillTplTips_57", "swc-hsas-formplugin", new Object[0]);
                    getView().showErrorNotification(msg);
                    args.setCancel(true);
                    args.setCancelMessage(msg);
                    return;
                }

                // 更新处理方案
                dealModify();
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The callback id matches the ConfirmCallBackListener created in ignoreModify.
        String key = event.getCallBackId();
        switch (key) {
            case "ignoreConfirm":
                // Only a Yes result updates the messages; any other result leaves them untouched.
                if (event.getResult() == MessageBoxResult.Yes) {
                    ignoreConfirm();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A null return map means the modal returned nothing, so nothing is refreshed.
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        if (returnData == null) {
            return;
        }

        // The action id matches the CloseCallBack registered in dealModify.
        String actionId = event.getActionId();
        switch (actionId) {
            case "hsas_approveschememodify":
                // 更新处理方案
                dealModifyClose(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * 更新处理方案
     */
    private void dealModifyClose(Map<String, String> returnData) {
        String dealModify = returnData.get("dealmodify");
        // Only the exact string "true" proceeds; a missing key or any other value returns without
        // refreshing.
        if (!Boolean.valueOf("true".equals(dealModify))) {
            return;
        }
        // isCloseCurrentPage closes the view when nothing is left unresolved, and the list is
        // reloaded only when it returns false.
        if (isCloseCurrentPage()) {
            return;
        }

        dealSchemeModify();
    }

    /**
     * 忽略本次更新成功
     */
    private void ignoreConfirm() {
        // One timestamp is shared by every message updated in this batch.
        Date modifyTime = new Date();
        ListSelectedRowCollection listSelectedRows = getListSelectedRows();

        List<Long> approveSchemeMsgIds = new ArrayList<>(10);
        for (ListSelectedRow selectedRow : listSelectedRows) {
            // Primary keys of the embedded list rows are cast to Long and used as message ids.
            approveSchemeMsgIds.add((Long) selectedRow.getPrimaryKeyValue());
        }

        SWCDataServiceHelper approveSchemeMsgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        QFilter filter = new QFilter("id", "in", approveSchemeMsgIds);
        // The template filter is combined with the id filter, so a selected id outside the
        // template filter is not updated.
        QFilter msgFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
        DynamicObject[] approveSchemeMsgArr = approveSchemeMsgHelper
            .query("id,issolved,modifytime", new QFilter[] {filter, msgFilter});
        for (DynamicObject approveSchemeMsgDy : approveSchemeMsgArr) {
            approveSchemeMsgDy.set("issolved", true);
            approveSchemeMsgDy.set("modifytime", modifyTime);
        }
        // Writes issolved=true and the timestamp back for every matched message in one call.
        approveSchemeMsgHelper.update(approveSchemeMsgArr);

        // When no unresolved message remains the page closes; otherwise the embedded list is
        // rebuilt so the ignored rows drop out.
        if (isCloseCurrentPage()) {
            return;
        }

        dealSchemeModify();
    }

    /**
     * 更新处理方案-单据列表
     */
    private void dealSchemeModify() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The list opens inside this page's "flexpanelap" container instead of as a separate
        // window.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        listShowParameter.setBillFormId("hsas_approveschememsg");
        // Uses the bos_listf7 list form with lookup off and multi-select on, so several messages
        // can be ignored at once.
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setLookUp(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);

        // 提示信息未解决
        QFilter solvedFilter = new QFilter("issolved", "=", Boolean.FALSE);
        QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
        listShowParameter.getListFilterParameter().setQFilters(Lists.newArrayList(tplFilter, solvedFilter));

        // The page id is read before showing and cached, so getListSelectedRows can find this
        // child list; each call overwrites the entry with the latest list's page id.
        String calTableApprovePageId = listShowParameter.getPageId();
        getView().getPageCache().put("approveSchemeMsgPageId", calTableApprovePageId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780px");
        styleCss.setHeight("466px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Links the child list to this page as its parent before it is shown.
        listShowParameter.setParentPageId(getView().getPageId());
        getView().showForm(listShowParameter);
    }

    /**
     * 无未解决的更新信息时关闭当前页面
     */
    private boolean isCloseCurrentPage() {
        // Returns true after closing the view when no unresolved, template-filtered message
        // exists, and false when at least one does.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approveschememsg");
        QFilter solvedFilter = new QFilter("issolved", "=", Boolean.FALSE);
        QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
        DynamicObject[] approveSchemeMsgArr = helper.query("id, issolved", new QFilter[] {solvedFilter,tplFilter});
        if (ArrayUtils.isEmpty(approveSchemeMsgArr)) {
            getView().close();
            return true;
        }

        return false;
    }

    /**
     * 忽略本次更新弹出框
     */
    private void ignoreModify() {
        ListSelectedRowCollection listSelectedRows = getListSelectedRows();
        // With no rows selected, only a tip is shown and no confirm dialog opens.
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalApproveBillTplTips_46",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }
        getView().showConfirm(
            ResManager.loadKDString("忽略后，本次更新信息将不再出现在更新详情中。确定继续？", "CalApproveBillTplTips_45",
                "swc-hsas-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ignoreConfirm"));
    }

    /**
     * 更新处理方案弹出框
     */
    private void dealModify() {
        ListSelectedRowCollection listSelectedRows = getListSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalApproveBillTplTips_46",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // Opens the deal form modally without passing the selected rows; its result comes back
        // through the "hsas_approveschememodify" close callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_approvedealscheme");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_approveschememodify"));
        getView().showForm(showParameter);
    }

    /**
     * 获取选中行对象
     */
    private ListSelectedRowCollection getListSelectedRows() {
        // Depends on dealSchemeModify having cached the child page id, which beforeBindData
        // ensures before any operation.
        String approveSchemeMsgPageId = getView().getPageCache().get("approveSchemeMsgPageId");
        IFormView view = getView().getView(approveSchemeMsgPageId);
        IListView listView = (IListView) view;
        return listView.getSelectedRows();
    }

}
