// Replacement for the shared payroll library's report display scheme constants.
package kd.swc.hsbp.common.constants;

public interface RptDisplayConstants {
    String ENTRY_ENTITY = "entryentity";

    String TREE_VIEW = "treeview";

    String IS_DIMENSION = "isdimension";
}
