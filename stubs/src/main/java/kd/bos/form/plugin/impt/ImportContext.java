// Stand-in for the platform's import context: the bill form and the options chosen on the import form.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option = new HashMap<>();

    public ImportContext(String billFormId, Map<String, Object> option) {
        this.billFormId = billFormId;
        if (option != null) {
            this.option.putAll(option);
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
