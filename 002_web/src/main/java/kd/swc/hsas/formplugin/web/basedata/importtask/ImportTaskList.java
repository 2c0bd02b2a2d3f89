/*
 * Adds confirmation, refresh and navigation behaviour to the import task list. Close and clear
 * operations run in two passes. The first pass finds no confirmation variable in the operation
 * options, shows a confirm box and cancels. When the user confirms, confirmCallBack reinvokes the
 * same operation with the variable set, so beforeDoOperation lets it through. After close, unclose
 * or clear, the list is refreshed. Clicking a task name opens the task's guide page in a new main
 * tab unless the list is in lookup mode.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask;

import java.text.MessageFormat;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class ImportTaskList extends SWCDataBaseList {

    /**
     * 关闭任务二次确认变量key
     */
    private static String CLOSE_TASK_AFTER_CONFIRM = "close_task_after_confirm";

    /**
     * 清除任务二次确认变量key
     */
    private static String CLEAR_TASK_AFTER_CONFIRM = "clear_task_after_confirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(opKey, "delete")) {
            // Delete returns here with no confirmation step; it only sets the ignorerefentityids
            // option variable to hsas_verifyrecord.
            formOperate.getOption().setVariableValue("ignorerefentityids", "hsas_verifyrecord");
            return;
        } else if (SWCStringUtils.equals(opKey, "donothing_closetask")) {
            RefObject<String> closeAfterConfirm = new RefObject<>();
            // 选择了需要关闭的任务，且没有进行二次确认
            if (!formOperate.getOption().tryGetVariableValue(CLOSE_TASK_AFTER_CONFIRM, closeAfterConfirm)) {
                showConfirmPage(opKey);
                args.setCancel(true);
            }
        } else if (SWCStringUtils.equals(opKey, "donothing_cleartask")) {
            RefObject<String> clearAfterConfirm = new RefObject<>();
            // 选择了需要清除的任务，且没有进行二次确认
            if (!formOperate.getOption().tryGetVariableValue(CLEAR_TASK_AFTER_CONFIRM, clearAfterConfirm)) {
                showConfirmPage(opKey);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String opKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals("donothing_closetask", opKey)) {
            // Unclose is also refreshed here, although it has no confirmation step in
            // beforeDoOperation.
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals("donothing_unclosetask", opKey)) {
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals("donothing_cleartask", opKey)) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 在列表中点击任务名称，进入引导页面
     * 
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // In lookup mode the method returns without cancelling, so the default hyperlink handling
        // still applies.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("name", fieldName)) {
            // The default hyperlink action is cancelled only for the name column; other columns
            // keep it.
            args.setCancel(true);
            IListView listView = (IListView)getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            Long importTaskId = (Long)selectRow.getPrimaryKeyValue();
            openGidePage(importTaskId);
        }
    }

    /**
     * 二次操作确认弹框回调执行的事件
     * 
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The callback ids match the ConfirmCallBackListener ids set in showConfirmPage, which are
        // the operation keys themselves.
        switch (callBackId) {
            case "donothing_closetask":
                // Any result other than Yes leaves the operation cancelled from the first pass.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CLOSE_TASK_AFTER_CONFIRM, "true");
                    getView().invokeOperation("donothing_closetask", operateOption);
                }
                break;
            case "donothing_cleartask":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CLEAR_TASK_AFTER_CONFIRM, "true");
                    getView().invokeOperation("donothing_cleartask", operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 进入任务引导页面
     * 
     * @param importTaskId
     */
    private void openGidePage(Long importTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject data = helper.queryOne("id,name,org.id,writetasktype,migrationtpl.id,creator.id,taskstatus", importTaskId);
        if (data == null) {
            String msg = ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u88ab\u5176\u4ed6\u4eba\u5220\u9664\u4e86\u3002", "ImportTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        // A task whose taskstatus is "8" cannot be opened and shows an error instead.
        if (SWCStringUtils.equals("8", data.getString("taskstatus"))) {
            String msg = ResManager.loadKDString("\u6240\u9009\u4efb\u52a1\u5df2\u6e05\u9664\u4e2d\u95f4\u8868\u6570\u636e\uff0c\u65e0\u6cd5\u67e5\u770b\u3002", "ImportTaskList_4", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("hsas_importtaskguide");
        String caption = MessageFormat
            .format(ResManager.loadKDString("\u5386\u53f2\u6570\u636e\u8fc1\u79fb\u4efb\u52a1 - {0}", "ImportTaskList_1", "swc-hsas-formplugin", new Object[0]), data.getString("name"));
        parameter.setCaption(caption);
        parameter.setCustomParam("importTaskId", importTaskId);
        parameter.setCustomParam("importTaskName", data.getString("name"));
        parameter.setCustomParam("writetasktype", data.getString("writetasktype"));
        parameter.setCustomParam("migrationtplId", data.getLong("migrationtpl.id"));
        // The org and creator ids are passed as strings, while migrationtplId is passed as a Long.
        parameter.setCustomParam("orgId", String.valueOf(data.getLong("org.id")));
        parameter.setCustomParam("creator", String.valueOf(data.getLong("creator.id")));
        // The page id is the main view's page id (or this view's own when there is no main view)
        // plus "_" and the task id. For example, page "abc" and task 1001 give "abc_1001", so each
        // task maps to one fixed page id.
        String pageId = getView().getMainView() == null ? getView().getPageId() : getView().getMainView().getPageId();
        pageId = pageId + '_' + importTaskId;
        parameter.setPageId(pageId);
        getView().showForm(parameter);
    }

    /**
     * 显式二次操作确认页面
     * 
     * @param opKey 执行操作标识
     */
    private void showConfirmPage(String opKey) {
        // MessageFormat inserts this count at {0} with number formatting; for example, 1234
        // selected rows would appear as "1,234" in locales that group digits.
        int size = getSelectedRows().size();
        String msg = null;
        if (SWCStringUtils.equals(opKey, "donothing_closetask")) {
            msg = MessageFormat.format(
                ResManager.loadKDString("\u5173\u95ed\u9009\u4e2d\u7684{0}\u4e2a\u4efb\u52a1\u540e\uff0c\u4efb\u52a1\u5c06\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\uff0c\u786e\u5b9a\u8981\u5173\u95ed\u8be5\u4efb\u52a1\u5417\uff1f", "ImportTaskList_2", "swc-hsas-formplugin", new Object[0]),
                size);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_closetask"));
        } else if (SWCStringUtils.equals(opKey, "donothing_cleartask")) {
            msg = MessageFormat
                .format(ResManager.loadKDString("\u6e05\u9664\u9009\u4e2d\u7684{0}\u4e2a\u4efb\u52a1\u7684\u4e2d\u95f4\u8868\u6570\u636e\u540e\u5c06\u65e0\u6cd5\u6062\u590d\u5e76\u65e0\u6cd5\u518d\u6b21\u8fdb\u5165\u4efb\u52a1\uff0c\u786e\u5b9a\u8981\u6e05\u9664\u8be5\u4efb\u52a1\u7684\u6570\u636e\u5417\uff1f",
                    "ImportTaskList_3", "swc-hsas-formplugin", new Object[0]), size);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_cleartask"));
        }
    }
}
