// Replacement for the shared payroll library's import port: a form plug-in that imports rows from an Excel
// template answers these callbacks of the import start form (hsbp_importstart, ImportStartPlugin).
package kd.swc.hsbp.formplugin.imports;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public interface IDataPort {
    void onGetImportConfig(OnGetImportConfigEvent evt);

    /** The uploaded file's head and rows: set failed validate results to refuse it. */
    void onValidateTemplate(DataImportEvent evt);

    void dataImport(DataImportEvent evt);

    void afterImport(DataImportEvent evt);

    void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt);

    default void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
    }

    default void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    /** Set an import config with a template file name to name the template otherwise. */
    default void getTemplateFileName(OnGetImportConfigEvent evt) {
    }

    /** Opens the import start form for the port's view (its entry "entryentity"). */
    static void openImportWindow(IFormView view, IDataPort port, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_importstart");
        parameter.setCustomParam("entityid", view.getEntityId());
        parameter.setCustomParam("entrykey", "entryentity");
        parameter.setCustomParam("entryview", view.getPageId());
        parameter.setCloseCallBack(new CloseCallBack(port, "ImportStartCloseCallBack"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(caption);
        view.showForm(parameter);
    }
}
