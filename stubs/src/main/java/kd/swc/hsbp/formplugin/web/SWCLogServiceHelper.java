// Replacement for the shared payroll library's operation log as the form layer names it: the same log records.
package kd.swc.hsbp.formplugin.web;

public class SWCLogServiceHelper extends kd.swc.hsbp.business.servicehelper.SWCLogServiceHelper {
}
