/*
 * Reads the pay-person id from the form's show parameters: the customvariables map, when present,
 * holds it under personid, and any value type is parsed through its string form.
 */
package kd.swc.hsas.business.person;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 计薪人员
 */
public class PersonHelper {

    /**
     * 页面参数 customvariables 中的计薪人员id
     */
    @SuppressWarnings("unchecked")
    public static Long getPersonId(IFormView view) {
        Map<String, Object> customVariables = (Map<String, Object>) view.getFormShowParameter().getCustomParam("customvariables");
        Object personId = customVariables == null ? null : customVariables.get("personid");
        // Going through String.valueOf accepts a Long, an Integer or a numeric string alike; a
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        return personId == null ? null : Long.valueOf(String.valueOf(personId));
    }
}
