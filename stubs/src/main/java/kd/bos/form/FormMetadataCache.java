// Stand-in for the platform's form metadata cache.
package kd.bos.form;

public class FormMetadataCache {
    /** The operation of that key in the form's metadata (its "name" is the operation's name). */
    public static Object getFormOperation(String formId, String operationKey) {
        com.alibaba.fastjson.JSONObject decl = kd.bos.runner.Operations.declaration(formId, formId, operationKey);
        kd.bos.form.operate.FormOperate op = new kd.bos.form.operate.FormOperate(operationKey,
            kd.bos.runner.Operations.type(decl, operationKey), null, null);
        op.setOperateName(decl.getString("name") == null ? operationKey : decl.getString("name"));
        return op;
    }

    /**
     * Blank here, unlike the platform's form configuration.
     */
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig();
    }
}
