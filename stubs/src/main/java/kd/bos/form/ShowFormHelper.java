// Stand-in for the platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect) {
        return createShowListForm(entityId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(entityId, isMultiSelect, f7Style, false);
    }

    /**
     * This stub ignores f7Style, unlike the platform's helper, which applies it to the list.
     */
    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect, int f7Style,
        boolean isShowApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        p.setFormId("bos_listf7");
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.setShowApproved(isShowApproved);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
