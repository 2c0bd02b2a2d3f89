// Stand-in for the platform's form view (kd.bos.mvc.form.FormView implements it).
package kd.bos.form;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        java.util.Map<Integer, String> buttonNames);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, type, listener, null);
    }

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames, String customValue);

    void showFieldTip(FieldTip tip);

    void showFieldTips(List<FieldTip> tips);

    void setVisible(Boolean visible, String... keys);

    /** Controls whose custom events reach the plug-ins; the stand-in passes every control's events on. */
    default void addCustomControls(String... keys) {
    }

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    <T> T getService(Class<T> type);

    void download(String url);

    void openUrl(String url);

    Container getRootControl();

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void cacheFormShowParameter();

    void createControlIndex(java.util.List<kd.bos.form.control.Control> items);

    void refresh();
}
