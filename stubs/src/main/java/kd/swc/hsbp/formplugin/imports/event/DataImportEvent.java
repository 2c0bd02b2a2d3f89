// Replacement for the shared payroll library's event of an uploaded file: its head rows, data rows and progress.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

public class DataImportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<Integer, String>> dataHead;
    private final transient List<Map<Integer, String>> dataRow;
    private final transient ProgressHandler processHandler;
    private final String filePath;
    private transient ValidateResults validateResults;

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
        ProgressHandler processHandler, String filePath) {
        super(source);
        this.dataHead = dataHead;
        this.dataRow = dataRow;
        this.processHandler = processHandler;
        this.filePath = filePath;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public ProgressHandler getProcessHandler() {
        return processHandler;
    }

    public String getFilePath() {
        return filePath;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }
}
