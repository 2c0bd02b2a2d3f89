/*
 * Updates the pay settings of every salary file version matched to a depemp at an effect date,
 * within a cloud collaboration rule. afterAssembleData stores the depemp id, the effectTime and
 * the assembleSaveData and commonParams maps in fields. execute later reads them to match the
 * salary files and passes their ids to UpdatePaySettingService. Fatal and error results become the
 * returned messages, while warning and info results are appended to the execution context's
 * warning list. The two calls must run in that order on the same instance, because execute relies
 * on the fields set by afterAssembleData.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Cloud collaboration plugin that updates the pay settings of the salary files matched for the current depemp.
 */
public class CloudCollaSalaryFilePaySettingAssemblePlugin implements AbstractCloudCollaExecutePlugin {

	private static final Log LOGGER = LogFactory.getLog(CloudCollaSalaryFilePaySettingAssemblePlugin.class);
    /**
     * Set only by afterAssembleData, and only when a depemp is present; these four fields stay
     * null until then.
     */
    private Long depEmpId;
    private Date effectTime;
    private Map<String, List<DynamicObject>> assembleSaveData;
    private Map<String, Object> commonParams;

    /**
     * Always returns an empty list, so this step never reports a message. With no depemp it
     * returns early and leaves every field unset.
     */
    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.afterAssembleData start...");
        List<String> result = new ArrayList<>(10);
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        DynamicObject depEmp = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        if (SWCObjectUtils.isEmpty(depEmp)) {
            LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.depEmp is null...");
            return result;
        }
        this.depEmpId = depEmp.getLong("id");
        // The cast fails with ClassCastException if the value is not a Date, while a missing key
        // stores null and passes it on as the match end date.
        this.effectTime = (Date) commonParams.get("effectTime");
        this.assembleSaveData = assembleSaveData;
        this.commonParams = commonParams;
        LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.afterAssembleData end...");
        return result;
    }

    /**
     * The returned list holds only fatal or error reasons, so an empty list means the update
     * passed, possibly with warnings.
     */
    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.execute start...");
        List<String> result = new ArrayList<>(10);
        List<String> warnList = new ArrayList<>(10);
        // MapUtils.getBoolean yields null when the key is absent, and that null goes unchanged to
        // synUpdatePaySetting.
        Boolean isHandUpdateBankCard = MapUtils.getBoolean(ruleEngineData,"hsas_paysetting_isupdate");
        LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.isHandUpdateBankCard is: {}...",isHandUpdateBankCard);
        // Throws KDBizException when no salary file matches, so the service below is never reached
        // with an empty id list.
        List<DynamicObject> salaryFiles = matchSalaryFiles();
        List<Long> salaryFileIds = salaryFiles.stream().map(dy->dy.getLong("id")).collect(Collectors.toList());
        LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.salaryFiles size: {}...",salaryFiles.size());
        UpdatePaySettingService service = new UpdatePaySettingService();
        UpdatePaySettingResult updatePaySettingResult = service.synUpdatePaySetting(salaryFileIds,isHandUpdateBankCard);
        List<UpdateErrorResult> errorList = updatePaySettingResult.getErrorList();
        // The localized template has one placeholder {0}, which each warning or info reason fills
        // in below.
        String msg = ResManager.loadKDString("[\u66f4\u65b0\u53d1\u653e\u8bbe\u7f6e]{0}", "CloudCollaSalaryFilePaySettingAssemblePlugin_1", "swc-hsas-formplugin");
        if (CollectionUtils.isNotEmpty(errorList)){
            LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.errorList size: {}...",errorList.size());
            // errors fail the rule, warnings and infos are passed on as warning messages
            for (UpdateErrorResult errorResult : errorList) {
                // Any error level other than these four adds nothing to either list.
                switch (errorResult.getErrorLevel()){
                    case FatalError :
                    case Error:
                        result.add(errorResult.getErrorReason());
                        break;
                    case Warning:
                    case Info:
                        warnList.add(MessageFormat.format(msg,errorResult.getErrorReason()));
                        break;
                }
            }
            LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.result size: {}...",result.size());
            LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.warnList size: {}...",warnList.size());
        }
        if (CollectionUtils.isNotEmpty(warnList)){
            // Uses the commonParams kept by afterAssembleData, so warnings land in the same
            // execution context the rule engine passed in.
            CollaRuleExecuteContext context = (CollaRuleExecuteContext) commonParams
                    .get("executeInfo");
            context.getWarnMsgs().addAll(warnList);
        }
        LOGGER.info("[colla][paysetting]" + " " +"CloudCollaSalaryFilePaySettingAssemblePlugin.execute end...");
        return result;
    }
    /**
     * Sends one query param of depEmpId, with effectTime as endDate, so only the first result map
     * is read. Zero rows raises a localized error built from the person name, the employee number,
     * the depemp number and the date as yyyy-MM-dd. Any other count returns all matched versions,
     * and every one of them is updated.
     */
    private List<DynamicObject> matchSalaryFiles() {
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        DynamicObject depEmpObject = helper
						.getCurrentEntity(assembleSaveData, "hsas_depemp");
        DynamicObject employeeObject = helper
                .getCurrentEntity(assembleSaveData, "hsas_employee");
        DynamicObject personObject = helper
						.getCurrentEntity(assembleSaveData,  "hsas_personhr");
        Map<String,Object> fileParam = new HashMap<>(2);
        fileParam.put("depEmpId", depEmpId);
        fileParam.put("endDate", effectTime);
        SalaryFileServiceHelper fileHelper = new SalaryFileServiceHelper();
        List<Map<String, Object>> fileResult = fileHelper.matchSalaryFile(Collections.singletonList(fileParam));
        // Unboxes the row count from the result map; for example, 0 throws and 3 returns three
        // versions.
        int queryRowCount = (int) fileResult.get(0).get("queryRowCount");
        if (queryRowCount == 0) {
            String msg = ResManager.loadKDString(
                    "{0}({1})\u7684\u5c97\u4f4d({2})\u5728{3}\u4e0d\u5b58\u5728\u85aa\u8d44\u6863\u6848\uff0c\u65e0\u6cd5\u66f4\u65b0\u85aa\u8d44\u53d1\u653e\u8bbe\u7f6e\u3002",
										"CloudCollaSalaryFilePaySettingAssemblePlugin_0",
                    "swc-hsas-formplugin",
                    personObject.getString("name"),
										employeeObject.getString("empnumber"),
                    depEmpObject.getString("number"),
                    SWCDateTimeUtils.format(effectTime, "yyyy-MM-dd"));
            throw new KDBizException(msg);
        }
        List<DynamicObject> matchSalaryFileVers = (List<DynamicObject>) fileResult.get(0)
                .get("matchSalaryFileVers");
        return matchSalaryFileVers;
    }
}
