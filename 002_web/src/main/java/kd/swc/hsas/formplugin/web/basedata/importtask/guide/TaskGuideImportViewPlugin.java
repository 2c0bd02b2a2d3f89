/*
 * Drives a dialog that takes one uploaded file for an import task and hands it on for parsing and
 * checking. An upload swaps the upload panel for a file panel and stores the file's name, path and
 * full URL in the model, and the reset button reverses that. The OK button reads filepath and the
 * custom params passed in by the parent, then calls ImportTaskGuideImportService. On success it
 * returns the row count and cache key to the parent and closes; the download button exports an
 * Excel template.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.importtaskguide.ImportTaskGuideExportService;
import kd.swc.hsas.business.importtaskguide.ImportTaskGuideImportService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.ImportConstants;

public class TaskGuideImportViewPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_DOWNLOAD = "btndownload";
    private static final String KEY_BTN_RESETFILE = "btnresetfile";
    private static final String KEY_BTN_UPLOAD = "btnupload";

    @Override
    public void initialize() {
        // btnupload is an image control, so it gets an upload listener instead of a click
        // listener.
        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE});
        Image uploadButton = this.getControl(KEY_BTN_UPLOAD);
        uploadButton.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // A new dialog starts with the file panel hidden and keyfields read-only.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"keyfields"});
        Label title = this.getControl("title");
        title.setText(ResManager.loadKDString("引入任务","TaskGuideImportViewPlugin_0","swc-hsas-formplugin",new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        //引入任务权限校验
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_importtask", "2PAWH9DYXXLZ")) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“引入任务”的“引入”权限，请联系管理员。", "TaskGuideImportViewPlugin_1","swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The permission check above runs before the key is read, so every button, including
        // download and reset, is refused without that permission.
        String key = ((Control)evt.getSource()).getKey();

        switch (key) {
            case KEY_BTN_OK:
                importData();
                break;
            case KEY_BTN_DOWNLOAD:
                ImportTaskGuideExportService exportService = new ImportTaskGuideExportService();
                exportService.exportExcelTemplate(this.getView());
                break;
            case KEY_BTN_RESETFILE:
                this.resetFileInfo();
                break;
            default:
                break;
        }
    }

    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is used; an upload with no URLs changes nothing.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            // The file name is the text after the last character with code 47. If there is none,
            // lastIndexOf gives -1 and substring(0) keeps the whole URL.
            model.setValue("filename", url.substring(url.lastIndexOf(47) + 1));
            String fullUrl = UrlService.getAttachmentFullUrl(url);
            // filepath keeps the URL as uploaded, which importData reads; fullpath holds the full
            // attachment URL.
            model.setValue("filepath", url);
            model.setValue("fullpath", fullUrl);
        }
    }

    private void resetFileInfo() {
        // importData checks filepath, so after a reset OK is refused until a new file is uploaded.
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
    }

    /**
     * 解析并校验上传的数据文件，将结果返回给父页面
     */
    private void importData() {
        String url = this.getModel().getDataEntity().getString("filepath");
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "HSASCalTableImportStartPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        FormShowParameter params = this.getView().getFormShowParameter();
        Long importTaskId = (Long) params.getCustomParam("importTaskId");
        Long migrationtplId = (Long) params.getCustomParam("migrationtplId");
        String writeTaskType = (String) params.getCustomParam("writetasktype");
        // orgId goes through toString, so either a number or numeric text works; a missing orgId
        // throws before the try block.
        Long orgId = Long.valueOf(params.getCustomParam("orgId").toString());
        //任务名称
        String importTaskName = (String) params.getCustomParam("importTaskName");
        String pageId = getView().getParentView().getPageId();

        ImportTaskGuideImportService importService = new ImportTaskGuideImportService(url, importTaskId, migrationtplId);

        try {
            // Any exception from parsing or checking is shown as a message and the dialog stays
            // open. On success, the parent receives isOk, totalCount, cacheKey and the task and
            // template ids.
            Map<String, String> result = importService.parseAndCheckExcelData(writeTaskType, orgId, pageId, importTaskName);
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("totalCount", result.get("totalCount"));
            returnData.put("cacheKey", result.get("cacheKey"));
            returnData.put("importTaskId", importTaskId);
            returnData.put("migrationtplId", migrationtplId);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } catch (Exception ex) {
            this.getView().showMessage(ImportConstants.IMPORT_TEMPLATE_ERROR.loadKDString(), ex.getMessage(), MessageTypes.Default);
        }
    }
}
