// Replacement for the shared payroll library's bill edit plug-in base.
package kd.swc.hsbp.formplugin.web;

public class SWCCoreBaseBillEdit extends SWCDataBaseEdit {
}
