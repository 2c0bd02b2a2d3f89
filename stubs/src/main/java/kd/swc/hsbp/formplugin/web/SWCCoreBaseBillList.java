// Replacement for the shared payroll library's bill list plug-in base.
package kd.swc.hsbp.formplugin.web;

public class SWCCoreBaseBillList extends SWCDataBaseList {
}
