// Replacement for the shared payroll library's code rule helper: numbers from the store's records.
package kd.swc.hsbp.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;

public class CodeRuleHelper {
    /** The next number of the object's entity: today's date and a sequence after the stored numbers (a bill's
     * billno where the entity has no number) that hold that date. */
    public static synchronized String getNumber(DynamicObject obj, String orgId) {
        String entity = obj.getDynamicObjectType().getName();
        String field = obj.getDynamicObjectType().getProperty("number") == null ? "billno" : "number";
        String prefix = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        int seq = DataStore.get().find(entity, new QFilter[] {new QFilter(field, "like", "%" + prefix + "%")}).size() + 1;
        return prefix + String.format("%04d", seq);
    }

    /** The message of a code rule failure, or null when the exception is not one. */
    public static String getCodeRuleExceptionInfo(Exception e) {
        return e instanceof CodeRuleException ? e.getMessage() : null;
    }

    /** A failure to give a number. */
    public static class CodeRuleException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public CodeRuleException(String message) {
            super(message);
        }
    }
}
