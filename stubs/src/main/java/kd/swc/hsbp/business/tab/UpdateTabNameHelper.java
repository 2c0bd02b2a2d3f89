// Replacement for the shared payroll library's helper that names a form's tab after one of its fields.
package kd.swc.hsbp.business.tab;

import kd.bos.form.IFormView;

public class UpdateTabNameHelper {
    /** The tab shows the field's value; a new record without one keeps its caption. */
    public static void updateTabName(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        if (value != null && !String.valueOf(value).trim().isEmpty()) {
            view.getFormShowParameter().setCaption(String.valueOf(value));
            view.cacheFormShowParameter();
        }
    }
}
