/*
 * Runs payroll cloud collaboration rules for task-center entries or for rule lists, and reports
 * each run as a map with success, data and msg keys. executeCloudCollaTask can serialise runs
 * under a distributed lock named after the request key. It then walks the entries, writing each
 * entry's ids and rule data source into the shared parameter map before passing that map to
 * doCollaRule. doCollaRule builds an execution context through the rule construct helper, runs it
 * with the standard task executor, and turns any exception into an error result.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cloudcolla.StandardCloudCollaTaskExecuteHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * 云协同任务执行帮助类
 */
public class HSASCloudCollaExecuteHelper {

    private static final Log LOGGER = LogFactory.getLog(HSASCloudCollaExecuteHelper.class);

    private HSASCloudCollaExecuteHelper() {}

    /**
     * The holder class is loaded only on the first getInstance call, so the single instance is
     * created lazily, and JVM class initialisation ensures it is created once.
     */
    private static class Load {
        private static final HSASCloudCollaExecuteHelper INSTANCE = new HSASCloudCollaExecuteHelper();
    }

    public static final HSASCloudCollaExecuteHelper getInstance(){
        return Load.INSTANCE;
    }

    public Map<Long, Map<String,Object>> executeCloudCollaTask(Map<String, Object> paramMap) {
        // 加锁执行用以顺序执行云协同任务
        String key = (String) paramMap.get("key");
        if(SWCStringUtils.isEmpty(key)) {
            return doExecuteCloudCollaTask(paramMap);
        }
        // 10 秒内拿不到锁则强制解锁后再阻塞加锁
        DLock lock = DLock.create("executeCloudCollaTask_"+ key);
        if(!lock.tryLock(10000)){
            DLock.forceUnlock("executeCloudCollaTask_"+ key);
            lock.lock();
        }
        Map<Long, Map<String,Object>> result;
        // The finally block releases the lock even when the task throws, so this call never keeps
        // the lock after it returns.
        try{
            result = doExecuteCloudCollaTask(paramMap);
        }finally {
            releaseLock(key, lock);
        }
        return result;
    }

    /**
     * Releases the lock object passed in; the key is not read here.
     */
    private void releaseLock(String key,DLock lock) {
        lock.unlock();
    }

    /**
     * Returns null when there are no entries. Otherwise each result is stored under its
     * centerEntId, so if two entries share a centerEntId only the later result is kept.
     */
    private Map<Long, Map<String,Object>> doExecuteCloudCollaTask(Map<String, Object> paramMap) {
        List<Map<String, Object>> entryDatas = (List<Map<String, Object>>) paramMap.get("taskCenterEntryData");
        if(CollectionUtils.isEmpty(entryDatas)){
            return null;
        }
        Map<Long, Map<String,Object>> result = new HashMap<>(entryDatas.size());
        for (int i = 0; i < entryDatas.size(); i++) {
            Map<String, Object> entryData = entryDatas.get(i);
            Long payRollActGrpId = (Long)entryData.get("payRollActGrpId");
            Long centerEntId = (Long)entryData.get("centerEntId");
            // A missing isManualVerify counts as false. For example, true gives ruleDataSource 1,
            // while false or absent gives 0.
            Boolean isManualVerify = (Boolean)entryData.getOrDefault("isManualVerify", Boolean.FALSE);
            // The same paramMap is reused for every entry, so these keys are overwritten on each
            // pass and hold the last processed entry's values after the loop.
            paramMap.put("payRollActGrpId", payRollActGrpId);
            paramMap.put("centerEntId", centerEntId);
            paramMap.put("ruleDataSource", isManualVerify ? 1 : 0);
            Map<String,Object> executeCloudCollaTask = doCollaRule(paramMap);
            result.put(centerEntId, executeCloudCollaTask);
            // The loop ends only when a failed entry has stopAfterFail set to Boolean.TRUE. With
            // three entries where the second fails and asks to stop, the result holds two keys.
            if(!(Boolean)executeCloudCollaTask.get("success")
                    && Boolean.TRUE.equals(entryData.get("stopAfterFail"))){
                LOGGER.info("[colla]:stop after fail,payRollActGrpId={},centerEntId={}",payRollActGrpId,centerEntId);
                break;
            }
        }
        return result;
    }

    /**
     * Returns per-rule results keyed by payRollActGrpId inside a success map, so the outer success
     * is true even when a rule failed. Callers must check each inner map.
     */
    public Map<String, Object> executeCollaRule(Map<String, Object> paramMap) {
        List<Map<String, Object>> collaRules = (List<Map<String, Object>>) paramMap.get("collaRules");
        // 无协同规则时返回空
        if(CollectionUtils.isEmpty(collaRules)){
            return null;
        }

        Map<Long, Map<String,Object>> result = new HashMap<>(collaRules.size());
        for (int i = 0; i < collaRules.size(); i++) {
            Map<String, Object> collaRule = collaRules.get(i);
            Long payRollActGrpId = (Long)collaRule.get("payRollActGrpId");
            paramMap.put("payRollActGrpId", payRollActGrpId);

            // 执行云协同规则
            Map<String,Object> executeCloudCollaTask = doCollaRule(collaRule);
            result.put(payRollActGrpId, executeCloudCollaTask);
            // The first failed rule ends the loop, so later rules get no entry in the result.
            if(!(Boolean)executeCloudCollaTask.get("success")){
                LOGGER.info("[colla]:executeCollaRule fail,payRollActGrpId={}",payRollActGrpId);
                break;
            }
        }
        return success(result);
    }

    private Map<String, Object> doCollaRule(Map<String, Object> paramMap) {
        try {
            CollaRuleExecuteContext collaExecuteInfo = HSASCloudCollaRuleConstructHelper.getInstance()
                    .constructCollaRuleExecuteContext(paramMap);
            // A null context produces an error with an empty message, and nothing is executed.
            if (collaExecuteInfo == null) {
                return error("");
            }
            Map<String, Object> exeResult = new StandardCloudCollaTaskExecuteHelper(collaExecuteInfo).executeCloudCollaTask();
            Boolean success = (Boolean)exeResult.get("success");
            // A missing or false success flag from the executor counts as a failure, and the
            // executor's msg is passed on.
            if(success != null && success){
                return success(null);
            }
            return error((String)exeResult.get("msg"));
        }catch (Exception e){
            return error(e.getMessage());
        }
    }

    /**
     * Every result map carries the same three keys: success maps set data and a null msg, and
     * error maps set the reverse.
     */
    private Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success",Boolean.TRUE);
        result.put("data",data);
        result.put("msg",null);
        return result;
    }

    private Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success",Boolean.FALSE);
        result.put("data",null);
        result.put("msg",msg);
        return result;
    }
}
