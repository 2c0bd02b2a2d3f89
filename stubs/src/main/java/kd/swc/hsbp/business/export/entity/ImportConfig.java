// Replacement for the shared payroll library's import configuration of a form that imports rows.
package kd.swc.hsbp.business.export.entity;

public class ImportConfig {
    /** Complete: the whole file is imported at once. */
    public enum ImportType {
        Complete
    }

    private ImportType importType = ImportType.Complete;
    private int maxRowCount;
    private String templateCaption;
    private String modelName;
    private String templateFileName;
    private String templateWarningInfo;

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }
}
