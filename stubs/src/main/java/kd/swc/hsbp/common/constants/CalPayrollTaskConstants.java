// Replacement for the shared payroll library's payroll task constants.
package kd.swc.hsbp.common.constants;

public interface CalPayrollTaskConstants {
    /** The calculation list view of the payroll group (a task's copy checks it). */
    String CAL_LIST_VIEW_IN_GROUP = "callistviewingroup";
    /** The calculation list view of the payroll scene. */
    String CAL_LIST_VIEW_IN_SCENE = "callistviewinscene";
}
