// Replacement for the shared payroll library's progress of an import: counts and the errors of each row.
package kd.swc.hsbp.formplugin.imports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProgressHandler {
    private final int total;
    private int success;
    private int failed;
    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();
    private String errorLogFile;

    public ProgressHandler(int total) {
        this.total = total;
    }

    /** An error of the data row at that index (from 0). */
    public synchronized void putRowError(int rowIndex, String message) {
        rowErrors.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    public synchronized void incrByProgress(int successCount, int failedCount) {
        success += successCount;
        failed += failedCount;
    }

    public synchronized void updateProgress(int successCount, int failedCount) {
        success = successCount;
        failed = failedCount;
    }

    public int getTotal() {
        return total;
    }

    public synchronized int getSuccess() {
        return success;
    }

    public synchronized int getFailedRow() {
        return failed;
    }

    public synchronized Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }

    public String getErrorLogFile() {
        return errorLogFile;
    }

    public void setErrorLogFile(String errorLogFile) {
        this.errorLogFile = errorLogFile;
    }
}
