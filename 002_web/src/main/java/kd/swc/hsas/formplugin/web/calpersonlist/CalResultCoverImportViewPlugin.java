/*
 * Runs the upload dialog for importing calculation-result or segmented cover data. The user
 * downloads a template, uploads an Excel file, then confirms. Upload fills filename, filepath and
 * fullpath on the model. Confirming reads the file back from filepath and checks its header rows
 * through the ResultCoverService chosen by the coverType custom parameter. It then creates a
 * background task sized by the data row count and returns the file location to the parent page
 * before closing. The custom parameters taskId, taskName, pageId and coverType all come from the
 * form show parameter.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

/**
 * @Description 计算结果/分段结果覆盖引入插件
 */
public class CalResultCoverImportViewPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_DOWNLOAD = "btndownload";
    private static final String KEY_BTN_RESETFILE = "btnresetfile";
    /**
     * This Image control receives the uploaded file, so initialize registers it as an upload
     * listener rather than a click listener.
     */
    private static final String KEY_BTN_UPLOAD = "btnupload";



    @Override
    public void initialize() {
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE);

        Image uploadImage = getControl(KEY_BTN_UPLOAD);
        uploadImage.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {

        // The file panel stays hidden until an upload succeeds. Key fields stay disabled until
        // propertyChanged sees an import type other than "new".
        this.getView().setVisible(false, "filepanel");
        this.getView().setEnable(false, "keyfields");

        // 设置标题值
        Label title = this.getControl("title");
        String coverType = getCoverType();
        String titleStr;
        // A coverType of "2" selects the calculation-result title, and any other value falls to
        // the segmented-cover title. getCoverType documents the same split.
        if (SWCStringUtils.equals("2", coverType)) {
            titleStr = ResManager.loadKDString("计算结果覆盖", "CalResultCoverImportViewPlugin_0", "swc-hsas-formplugin", new Object[0]);
        } else {
            titleStr = ResManager.loadKDString("分段覆盖数据", "CalResultCoverImportViewPlugin_3", "swc-hsas-formplugin", new Object[0]);
        }
        title.setText(titleStr);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        final String propertyName = args.getProperty().getName();
        if ("importtype".equalsIgnoreCase(propertyName)) {
            // Only the first entry of the change set is read. Key fields are enabled for any
            // import type except "new", compared ignoring case.
            String importType = (String)args.getChangeSet()[0].getNewValue();
            this.getView().setEnable(!"new".equalsIgnoreCase(importType), "keyfields");
        }
    }

    @Override
    public void click(EventObject evt) {

        // Every button on this form, including template download and file reset, is gated by the
        // same import permission before the control key is dispatched.
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae")) {
            getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“引入”权限，请联系管理员。", "CalResultCoverImportViewPlugin_7", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        switch (((Control) evt.getSource()).getKey()) {
            case KEY_BTN_OK:
                importData();
                break;
            case KEY_BTN_DOWNLOAD:
                Long taskId = this.getTaskId();
                String coverType = getCoverType();
                // The service is picked by coverType, so the downloaded template matches the cover
                // type this dialog was opened with.
                ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
                // The template is exported with the task's tax-calculation flag, which is looked
                // up by the taskId custom parameter.
                Boolean isTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
                resultCoverService.exportExcelTemplate(this.getView(), isTaxCal);


                String successMsg = ResManager.loadKDString("操作成功。", "CalResultCoverImportViewPlugin_14", "swc-hsas-formplugin"
                        , new Object[0]);
                String opName = ResManager.loadKDString("下载引入模板", "CalResultCoverImportViewPlugin_12", "swc-hsas-formplugin", new Object[0]);
                SWCLogServiceHelper.addLog(this.getView(), opName, successMsg);

                break;
            case KEY_BTN_RESETFILE:
                resetFileInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used, and an upload with no URLs leaves the form
        // unchanged.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            view.setVisible(true, "filepanel");
            view.setVisible(false, "uploadpanel");
            IDataModel model = this.getModel();
            // Takes the text after the last slash, e.g. "a/b/data.xlsx" gives "data.xlsx". A URL
            // without a slash is kept whole because lastIndexOf returns -1 and the substring
            // starts at 0.
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            model.setValue("filename", fileName);
            String fullUrl = UrlService.getAttachmentFullUrl(url);
            // filepath keeps the relative URL that importData reads the Excel from. fullpath keeps
            // the absolute form that is handed back to the parent.
            model.setValue("filepath", url);
            model.setValue("fullpath", fullUrl);

            // 导入日志上记录当前操作
            String successMsg = ResManager.loadKDString("上传文件{0}成功。", "CalResultCoverImportViewPlugin_11", "swc-hsas-formplugin", new Object[] {fileName});
            String opName = ResManager.loadKDString("上传文件", "CalResultCoverImportViewPlugin_13", "swc-hsas-formplugin", new Object[0]);
            SWCLogServiceHelper.addLog(this.getView(), opName, successMsg);
        }
    }

    /**
     * 获取覆盖类型
     * @return 2-计算结果覆盖,其他-分段覆盖
     */
    private String getCoverType() {
        FormShowParameter parameter = (FormShowParameter) this.getView().getFormShowParameter();
        return (String)parameter.getCustomParam("coverType");
    }

    /**
     * 获取任务id
     * @return 任务id
     */
    private Long getTaskId() {
        FormShowParameter parameter = (FormShowParameter) this.getView().getFormShowParameter();
        Long taskId = (Long)parameter.getCustomParam("taskId");
        return taskId;
    }

    /**
     * 获取任务名称
     * @return 任务名称
     */
    private String getTaskName() {
        FormShowParameter parameter = (FormShowParameter) this.getView().getFormShowParameter();
        String taskName = (String)parameter.getCustomParam("taskName");
        return taskName;
    }

    /**
     * 获取页面id
     * @return 页面id
     */
    private String getPageId() {
        FormShowParameter parameter = (FormShowParameter) this.getView().getFormShowParameter();
        String pageId = (String)parameter.getCustomParam("pageId");
        return pageId;
    }

    /**
     * 重置文件数据
     */
    private void resetFileInfo() {
        // Clearing filepath makes importData stop at its blank check until another file is
        // uploaded.
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(false, "filepanel");
        this.getView().setVisible(true, "uploadpanel");
    }

    /**
     * 校验引入文件，返回数据给父页面后关闭弹窗
     */
    private void importData() {
        String url = this.getModel().getDataEntity().getString("filepath");
        String fullPath = (String) this.getModel().getValue("fullpath");
        String coverType = getCoverType();

        // The blank check comes first so that no Excel read or template check runs without an
        // uploaded file.
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "CalResultCoverImportViewPlugin_5", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 读取Excel表头与数据行
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        // readExcelData fills both lists in place: header rows go into dataHead and data rows into
        // dataRow.
        CalResultCoverHelper.readExcelData(url, dataHead, dataRow);

        // 获取解析handler,校验表头
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        // The template check uses the header rows and the task id. A failed check stops here
        // before any background task exists.
        boolean check = service.checkExcelTemplate(dataHead, getTaskId());
        if (!check) {
            this.getView().showErrorNotification(ResManager.loadKDString("引入模板有误，请按照下载的模板填写并引入。", "CalResultCoverImportViewPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 检验数据是否有重复，没有重复true
        boolean duplicate = service.checkItemDuplicate(dataHead.get(2));
        if (!duplicate) {
            this.getView().showErrorNotification(ResManager.loadKDString("引入模板存在重复的薪酬项目，请检查后重新填写。", "CalResultCoverImportViewPlugin_15", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 初始化后台任务
        initFloatingTask(dataRow.size());

        // The background task is created only after both checks pass, with the data row count as
        // its total. The parent page then gets isOk, the file URLs and coverType through this map.
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("url", url);
        returnData.put("fullPath", fullPath);
        returnData.put("coverType", coverType);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Registers a background task named after the payroll task. Its id is cached under
     * resultcoverimport_bggroud_taskid_<taskId>, where the progress form reads it to reopen the
     * task.
     */
    private void initFloatingTask(int total) {
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("结果覆盖数据引入-{0}", "CalResultCoverImportViewPlugin_10", "swc-hsas-formplugin", new Object[] {getTaskName()});
        Long taskId = getTaskId();
        String pageId = getPageId();

        params.put("progressType", "22");
        // taskId, total and coverType travel with the background task, so its progress can be
        // matched to this payroll task and cover type.
        params.put("taskId", taskId);
        params.put("total", total);
        params.put("coverType", getCoverType());
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_resultcover_import", name, true, pageId, params);
        final ISWCAppCache appCache = SWCAppCache.get(String.format("resultcoverimport_bggroud_taskid_%s", taskId));
        appCache.put("bgTaskId", bgTaskId);
    }
}
