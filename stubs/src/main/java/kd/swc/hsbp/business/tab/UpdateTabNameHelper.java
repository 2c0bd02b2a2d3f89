// Replacement for the shared payroll library's tab name helper: the page's tab shows the value of a field.
package kd.swc.hsbp.business.tab;

import kd.bos.form.IFormView;
import kd.bos.form.IClientViewProxy;

public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        if (value != null) {
            view.getService(IClientViewProxy.class).addAction("updateTabName", String.valueOf(value));
        }
    }

    public static void updateTabNameByWholeValue(IFormView view, String name) {
        view.getService(IClientViewProxy.class).addAction("updateTabName", name);
    }
}
