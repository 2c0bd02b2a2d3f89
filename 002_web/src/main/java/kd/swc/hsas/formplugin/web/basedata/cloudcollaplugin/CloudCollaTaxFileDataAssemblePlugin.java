/*
 * Links an employee's salary file to a China tax file during a cloud collaboration run, using two
 * calls on the same instance. afterAssembleData finds the salary file that matches the employment
 * record at the effective time and checks that tax calculation is enabled for China. It then
 * caches the run's parameters and converted API data in fields and passes the itc_taxfile rows on
 * for saving. execute sends the first row with those cached maps to the itc microservice and, when
 * a tax file id comes back, relates that tax file to the cached salary file. afterAssembleData
 * must run first, because execute reads the fields it fills.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * 中国个税档案数据组装插件
 */
public class CloudCollaTaxFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {

    private static final Log LOGGER = LogFactory.getLog(CloudCollaTaxFileDataAssemblePlugin.class);

    private static final long serialVersionUID = -8961835809073654877L;

    /**
     * 中国国家ID
     */
    public final static long CHINA_COUNTRY_ID = 1000001L;

    /**
     * Status that the remote taxFileDataSync result must carry in its "code" entry; any other
     * value makes execute throw with the returned errorMsg.
     */
    public final static int SUCCESS_CODE = 200;

    /**
     * Set by afterAssembleData and sent unchanged to the remote service in execute.
     */
    private Map<String, Object> commonParams;

    /**
     * Holds the field map, field rule, rule engine data, converted API data and salary file id
     * under fixed keys; it is the third argument of the remote call.
     */
    private Map<String, Object> taskDataMap;

    /**
     * Id of the salary file matched in afterAssembleData; execute uses it both to find an existing
     * relation and to create the new one.
     */
    private Long existSalaryfileId;

    /**
     * Kept so execute can append warnings to this context's warning list.
     */
    private CollaRuleExecuteContext executeInfo;

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.afterAssembleData begin");
        executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        // The salary file lookup uses this date, so the file chosen is the one valid for the
        // employment record at this time.
        Date effectTime = (Date) commonParams.get("effectTime");

        // Re-keys the converted API data by entity name, so each entity below can be fetched by
        // its entity key.
        Map<String, List<DynamicObject>> apiConvertedData = this.getApiConvertedData(commonParams);

        //员工，当前已存在版本
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        DynamicObject employeeObject = helper.getCurrentEntity(apiConvertedData, "hsas_employee");
        DynamicObject depEmpObject = helper.getCurrentEntity(apiConvertedData, "hsas_depemp");
        DynamicObject personObject = helper.getCurrentEntity(apiConvertedData, "hsas_personhr");

        //根据任职记录查询符合该任职记录时间的一个已审核薪资档案
        DynamicObject matchSalaryFileObject = CloudSalaryFileDataHelper.getInstance().getSalaryFileByDepEmpAndDate(depEmpObject.getLong("id"), effectTime, true);

        // The message is filled with the person's name, the employee number and the employment
        // record number, in that order.
        if (matchSalaryFileObject == null) {
            throw new KDBizException(ResManager.loadKDString("{0}({1})\u7684\u5c97\u4f4d({2})\u4e0d\u5b58\u5728\u5df2\u5ba1\u6838\u7684\u4eba\u5458\u85aa\u8d44\u6863\u6848\uff0c\u65e0\u6cd5\u5173\u8054\u4e2a\u7a0e\u6863\u6848\u3002",
                    "CloudCollaTaxFileDataAssemblePlugin_0",
                    "swc-hsas-formplugin",
                    new Object[]{personObject.getString("name"),
                            employeeObject.getString("empnumber"),
                            depEmpObject.getString("number")}));
        }
        this.existSalaryfileId = matchSalaryFileObject.getLong("id");

        // This check runs after the salary file lookup, so a missing salary file is reported
        // before a disabled tax service.
        boolean isChinaTaxEnabled = SalaryTaxFileRelViewHelper.enableTaxCal(CHINA_COUNTRY_ID);

        if (!isChinaTaxEnabled) {
            throw new KDBizException(
                    ResManager.loadKDString("\u672a\u542f\u7528\u4e2d\u56fd\u7684\u4e2a\u7a0e\u4e91\u8ba1\u7b97\u670d\u52a1\u3002", "CloudCollaTaxFileDataAssemblePlugin_1", "swc-hsas-formplugin", new Object[0]));
        }

        // 缓存执行数据
        this.commonParams = commonParams;
        this.taskDataMap = new HashMap<>(10);
        this.taskDataMap.put("fieldMap", fieldMapResult);
        this.taskDataMap.put("fieldRule", fieldRuleResult);
        this.taskDataMap.put("ruleEngineData", ruleEngineData);
        this.taskDataMap.put("apiDataList", apiConvertedData);
        this.taskDataMap.put("salaryFileBoId", matchSalaryFileObject.getLong("id"));

        // Copies the itc_taxfile rows produced by the field rules into the save data under the
        // same key.
        assembleSaveData.put("itc_taxfile", (List<DynamicObject>) fieldRuleResult.get("itc_taxfile"));
        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult, fieldRuleResult, assembleSaveData, commonParams, ruleEngineData, currentTriggerObjectName);
    }

    /**
     * Builds a map from entity name to that entity's DynamicObject rows. It returns an empty map
     * when there is no context or no converted data.
     */
    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams){
        //原始api数据
        CollaRuleExecuteContext executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        if (executeInfo == null) {
            return Collections.emptyMap();
        }

        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }

        Map<String, List<DynamicObject>> result=new HashMap<>(convertedApiDatas.size());
        // Keys with no rows, or with no DynamicObject among their values, are skipped entirely.
        convertedApiDatas.forEach((key, value) -> {
            if (CollectionUtils.isEmpty(value)) {
                return;
            }

            List<DynamicObject> tempList = new ArrayList<>();
            for (Object element : value) {
                // Values that are not DynamicObject are dropped; for example, a list holding two
                // employee objects and one string keeps only the two objects.
                if (element instanceof DynamicObject){
                    tempList.add((DynamicObject) element);
                }
            }
            if (CollectionUtils.isEmpty(tempList)) {
                return;
            }

            // The result key is the entity type name of the first kept row, not the original key.
            // If two original keys yield the same entity name, the later one processed replaces
            // the earlier.
            String name = tempList.get(0).getDataEntityType().getName();
            result.put(name, tempList);
        });

        return result;
    }

    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.execute start");

        // 外部接口调用云组件
        Map<String, Object> result = null;
        try {
            // Only the first row of executeData is sent to the service.
            DynamicObject data = executeData.get(0);
            result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("itc", "IDataSynService", "taxFileDataSync", new Object[]{data, this.commonParams, this.taskDataMap});
            LOGGER.info("[colla][tax] result->data ={}", SWCJSONUtils.toString(result));
        } catch (KDException kdEx) {
            LOGGER.info("[colla][tax] invoke mservice KDBizException.", kdEx);
            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u4e2d\u56fd\u4e2a\u7a0e\u5e94\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CloudCollaTaxFileDataAssemblePlugin_2", "swc-hsas-formplugin", new Object[0]));
        } catch (Exception ex) {
            LOGGER.info("[colla][tax] invoke mservice error.", ex);
            throw new KDBizException(ex.getMessage());
        }

        // 业务异常提醒
        int code = (Integer) result.get("code");
        if (SUCCESS_CODE != code) {
            throw new KDBizException((String) result.get("errorMsg"));
        }

        // 建立人员薪资档案和个税档案关联关系
        try {
            Map<String, Object> dataMap = (Map<String, Object>) result.get("data");
            if (CollectionUtils.isEmpty(dataMap)) {
                LOGGER.info("[colla][tax] result->data is null.");
            }
            // A null or zero id means no tax file was returned, so no relation is attempted and
            // the default result is returned.
            Long itcTaxFileBoId = (Long) dataMap.get("itcTaxFileBoId");
            if(itcTaxFileBoId == null || itcTaxFileBoId == 0L){
                return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
            }

            // Looks for a relation with status "C" between this salary file and this tax file. Its
            // id, or null when there is none, is passed as oldRelId to the relate call.
            SWCDataServiceHelper relOrm = new SWCDataServiceHelper("hsas_salarytaxfilerel");
            DynamicObject data = relOrm.queryOne(new QFilter[]{new QFilter("status", "=", "C"),
                    new QFilter("salaryfile", "=", this.existSalaryfileId),
                    new QFilter("taxfile", "=", itcTaxFileBoId)});

            Long oldRelId = null;
            if (data != null) {
                oldRelId = data.getLong("id");
            }
            LOGGER.info("[colla][tax] before relateSalaryWithTaxFile, itcTaxFileBoId = {},existSalaryfileId = {},oldRelId = {}", new Object[]{itcTaxFileBoId, this.existSalaryfileId, oldRelId});
            BaseResult<?> baseResult = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(itcTaxFileBoId, this.existSalaryfileId, oldRelId);
            LOGGER.info("[colla][tax] before SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile result = {}", SWCJSONUtils.toString(baseResult));

            // A failed relate result becomes a warning rather than an exception, so the run
            // continues.
            if (!baseResult.isSuccess()) {
                this.executeInfo.getWarnMsgs().add(baseResult.getMessage());
            }
        } catch (Exception ex) {
            // 关联关系建立失败增加警报信息
            LOGGER.info("[colla][tax] add file relation error.", ex);
            if (this.executeInfo != null)
                this.executeInfo.getWarnMsgs().add(ex.getMessage());
        }

        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }
}
