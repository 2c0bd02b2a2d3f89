/*
 * Generates person change records in a cloud collaboration rule after binding each record to
 * exactly one salary file. afterAssembleData checks the depemp, requires a change date on the
 * first field-rule person change and remembers the depemp id, that date and assembleSaveData. It
 * also links the record to the current task center and writes the field-rule list back under the
 * trigger object name. execute then matches the salary file for each record, gathers parameters
 * for records with a reason and a date, and calls PersonChangeService once for the batch. execute
 * depends on the fields set by afterAssembleData, so that call must come first.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * Cloud collaboration plugin that generates person change records for the matched salary file.
 */
public class CloudCollaSalaryFilePersonChangeAssemblePlugin implements
        AbstractCloudCollaExecutePlugin {

    private static final Log LOGGER = LogFactory
            .getLog(CloudCollaSalaryFilePersonChangeAssemblePlugin.class);

    /**
     * All three fields are set only after afterAssembleData passes the depemp and change date
     * checks.
     */
    private Long depEmpId;
    private Date changeDate;
    private Map<String, List<DynamicObject>> assembleSaveData;

    /**
     * Returns an empty list in every case; a missing change date is reported by throwing
     * KDBizException.
     */
    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult,
                                          Map<String, Object> fieldRuleResult,
                                          Map<String, List<DynamicObject>> assembleSaveData,
                                          Map<String, Object> commonParams,
                                          Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        LOGGER.info("[colla][personchange]"+" "+"CloudCollaSalaryFilePersonChangeAssemblePlugin.afterAssembleData start...");
        List<String> result = new ArrayList<>();
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        DynamicObject depEmpObject = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        // The looked-up employee and person are not used here; matchSalaryFile looks them up again
        // for its error messages.
        helper.getCurrentEntity(assembleSaveData, "hsas_employee");
        helper.getCurrentEntity(assembleSaveData, "hsas_personhr");
        if (depEmpObject == null) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: depEmp == null");
            return result;
        }
        // get(0) assumes the list is non-empty. Only the first record's changedate is checked and
        // only that record gets the task center link, though the whole list is saved.
        List<DynamicObject> personchanges = (List<DynamicObject>) fieldRuleResult.get("hsas_personchange");

        DynamicObject personChange = personchanges.get(0);
        Date fieldRuleChangeDate = personChange.getDate("changedate");
        if (fieldRuleChangeDate == null) {
            String msg = ResManager.loadKDString("\u53d8\u52a8\u65e5\u671f\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u751f\u6210\u4eba\u5458\u53d8\u52a8\u8bb0\u5f55\u3002",
                    "CloudCollaSalaryFilePersonChangeAssemblePlugin_0", "swc-hsas-formplugin");
            throw new KDBizException(msg);
        }

        this.depEmpId = depEmpObject.getLong("id");
        this.changeDate = fieldRuleChangeDate;
        this.assembleSaveData = assembleSaveData;

        // link the person change to the task center of the current execution
        DynamicObject taskcenter = new SWCDataServiceHelper("hpdi_taskcenter").generateEmptyDynamicObject();
        taskcenter.set("id", ((CollaRuleExecuteContext) commonParams
                .get("executeInfo")).getTaskCenterId());

        personChange.set("taskcenter", taskcenter);
        // Replaces the entry assembled for the trigger object with the field-rule records, which
        // now carry the task center link.
        assembleSaveData.put(currentTriggerObjectName, personchanges);

        return result;
    }

    /**
     * Null or empty input returns an empty list. Otherwise the result is also always empty, and
     * failures surface as KDBizException.
     */
    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla][personchange]"+" "+"CloudCollaSalaryFilePersonChangeAssemblePlugin.execute start...");
        if (CollectionUtils.isEmpty(executeData)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> genPersonParams = new ArrayList<>(10);
        Map<String, Object> genPersonParam = null;

        for (DynamicObject dataEntity : executeData) {
            // Sets salaryfile on the record, which is read below; a throw here stops the loop
            // before any person change is generated.
            matchSalaryFile(dataEntity);

            // A reason id of 0 is treated as no reason by the check below.
            Long changeReason = dataEntity.getLong("changereason.id");
            Date changeDate = dataEntity.getDate("changeDate");
            long taskCenterId = dataEntity.getLong("taskcenter.id");
            LOGGER.info("[colla][personchange]"+" "+"CloudCollaSalaryFilePersonChangeAssemblePlugin.execute for...{}...{}",changeReason,SWCDateTimeUtils.format(changeDate));
            // only records with a change reason and a change date produce a person change
            if (changeReason != 0 && changeDate != null) {
                genPersonParam = new HashMap<>(16);
                genPersonParam.put("salaryFileId", dataEntity.getLong("salaryfile.id"));
                genPersonParam.put("changeReasonId", changeReason);
                genPersonParam.put("changeDate", changeDate);

                genPersonParam.put("taskCenterId", taskCenterId);

                genPersonParams.add(genPersonParam);
            }
        }

        // A single batched call is made, and only when at least one record qualified.
        if (!genPersonParams.isEmpty()) {
            PersonChangeService personChangeService = new PersonChangeService();
            personChangeService.genPersonChangeForColla(genPersonParams);
        }
        LOGGER.info("[colla][personchange]"+" "+"CloudCollaSalaryFilePersonChangeAssemblePlugin.execute end");
        List<String> result = new ArrayList<>(10);
        return result;
    }


    /**
     * Matches with the stored depEmpId and the changeDate from afterAssembleData, not with the
     * record's own date, so every record resolves to the same salary file. Exactly one row is
     * required: for example, 1 row sets that version as salaryfile, 0 rows throws the not-found
     * message and 2 or more rows throw the multiple-files message.
     */
    private void matchSalaryFile(DynamicObject personChange) {
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        DynamicObject depEmpObject = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        DynamicObject employeeObject = helper.getCurrentEntity(assembleSaveData, "hsas_employee");
        DynamicObject personObject = helper.getCurrentEntity(assembleSaveData, "hsas_personhr");
        SalaryFileServiceHelper fileHelper = new SalaryFileServiceHelper();
        Map<String,Object> fileParam = new HashMap<>(2);
        fileParam.put("depEmpId", depEmpId);
        fileParam.put("endDate", changeDate);
        List<Map<String, Object>> fileResult = fileHelper.matchSalaryFile(Collections.singletonList(fileParam));
        int queryRowCount = (int) fileResult.get(0).get("queryRowCount");
        if (queryRowCount == 1) {
            List<DynamicObject> matchSalaryFileVers = (List<DynamicObject>) fileResult.get(0).get("matchSalaryFileVers");
            personChange.set("salaryfile", matchSalaryFileVers.get(0));
        } else if (queryRowCount == 0) {
            String msg = ResManager.loadKDString("{0}({1})\u7684\u5c97\u4f4d({2})\u5728{3}\u4e0d\u5b58\u5728\u85aa\u8d44\u6863\u6848\uff0c\u65e0\u6cd5\u751f\u6210\u4eba\u5458\u53d8\u52a8\u8bb0\u5f55\u3002",
                    "CloudCollaSalaryFilePersonChangeAssemblePlugin_1", "swc-hsas-formplugin",
                    personObject.getString("name"),
                    employeeObject.getString("empnumber"),
                    depEmpObject.getString("number"), SWCDateTimeUtils.format(changeDate, "yyyy-MM-dd"));
            throw new KDBizException(msg);
        } else if (queryRowCount >= 2) {
            String msg = ResManager.loadKDString("{0}({1})\u7684\u5c97\u4f4d({2})\u5728{3}\u5b58\u5728\u591a\u4e2a\u85aa\u8d44\u6863\u6848\uff0c\u65e0\u6cd5\u751f\u6210\u4eba\u5458\u53d8\u52a8\u8bb0\u5f55\u3002",
                    "CloudCollaSalaryFilePersonChangeAssemblePlugin_2", "swc-hsas-formplugin",
                    personObject.getString("name"),
                    employeeObject.getString("empnumber"),
                    depEmpObject.getString("number"), SWCDateTimeUtils.format(changeDate, "yyyy-MM-dd"));
            throw new KDBizException(msg);
        }
    }


}
