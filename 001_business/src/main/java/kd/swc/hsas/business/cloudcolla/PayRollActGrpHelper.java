/*
 * Turns stored rule-condition and rule-result JSON into readable text, wraps parse failures as
 * localized business exceptions, and builds policy numbers from the clock. The methods are
 * independent and static. Both formatters return an empty string for empty input.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资动作组（政策令、规则）帮助类
 */
public class PayRollActGrpHelper {

    /**
     * The exception is returned, not thrown, so the caller must throw it. The cause's message
     * fills the {0} slot of the localized text.
     */
    public static KDBizException getDefaultException(Exception ex) {
        return new KDBizException(ResManager.loadKDString("政策令数据解析失败：{0}", "PayRollActGrpHelper_0",
                "swc-hsas-business", ex.getMessage()));
    }

    /**
     * 条件 {"conditionList":[{param, paramName, operators, value, valueName}]}，显示为“名称 操作符 值”，以“且”连接
     */
    public static String formatRuleConditionInfo(String condition) {
        if (SWCStringUtils.isEmpty(condition)) {
            return "";
        }
        // A missing conditionList gives null, and the loop guard then yields an empty string
        // instead of failing. Invalid JSON makes the fastjson parse throw.
        JSONArray conditionList = JSON.parseObject(condition).getJSONArray("conditionList");
        List<String> texts = new ArrayList<>(10);
        for (int i = 0; conditionList != null && i < conditionList.size(); i++) {
            JSONObject item = conditionList.getJSONObject(i);
            // valueName wins when it is present. For example {paramName:"Age", operators:">",
            // value:"30"} with no valueName gives "Age > 30".
            String value = item.getString("valueName");
            texts.add(item.getString("paramName") + " " + item.getString("operators") + " "
                    + (SWCStringUtils.isEmpty(value) ? item.getString("value") : value));
        }
        // Parts are joined with the localized separator, so two conditions give "A = 1 且 B = 2"
        // under the default text.
        return String.join(ResManager.loadKDString(" 且 ", "PayRollActGrpHelper_1", "swc-hsas-business"), texts);
    }

    /**
     * 结果显示为“名称=值”，以分号连接
     */
    public static String formatRuleResultInfo(String result) {
        if (SWCStringUtils.isEmpty(result)) {
            return "";
        }
        // A null resultList also ends in an empty string.
        List<ResultInfo> resultList = JSON.parseObject(result, RuleResultInfo.class).getResultList();
        List<String> texts = new ArrayList<>(10);
        for (int i = 0; resultList != null && i < resultList.size(); i++) {
            ResultInfo item = resultList.get(i);
            // With paramName "Grade", value "3" and valueName "Senior" the part is "Grade=Senior".
            // Parts are joined by ";" with no spaces.
            texts.add(item.getParamName() + "=" + (SWCStringUtils.isEmpty(item.getValueName())
                    ? item.getValue() : item.getValueName()));
        }
        return String.join(";", texts);
    }

    /**
     * 新政策令编号：ZCL + 时间戳
     */
    public static String newPolicyNumber() {
        // The result is "ZCL" followed by 17 digits, from year through milliseconds.
        return "ZCL" + SWCDateTimeUtils.format(new Date(), "yyyyMMddHHmmssSSS");
    }
}
