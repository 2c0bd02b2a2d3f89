/*
 * Imports accumulator result rows, given as column-indexed strings, and saves the rows that pass
 * validation as hsas_accresult records. dataImport runs three filtering stages in order.
 * checkNullData drops rows with missing required cells and collects salary file numbers. checkData
 * loads employees, accumulators, files and currencies in batch and builds one record per row.
 * checkRepeatData rejects instances repeated in the input or already stored. Every stage reports
 * failures through the shared ProgressHandler, keyed by the row's list index; a failed row is
 * counted once when it drops out, successes are counted only in the last stage, and all surviving
 * records are saved together in a new transaction.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccResultPermService;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * @Description 累加结果引入插件
 **/
public class AccResultImportNewPlugin {

    private static final Log logger = LogFactory.getLog(AccResultImportNewPlugin.class);

    /** 工号对应Excel序号 */
    private static final int EMPNUMBER_INDEX = 0;

    /** 档案编号对应Excel序号 */
    private static final int FILENUMBER_INDEX = 1;

    /** 累加器编码对应Excel序号 */
    private static final int ACCNUMBER_INDEX = 3;

    /** 累加开始日期对应Excel序号 */
    private static final int STARTDATE_INDEX = 6;

    /** 币别编码对应Excel序号 */
    private static final int CURRENCY_INDEX = 8;

    /** 累加结果值对应Excel序号 */
    private static final int RESULTVALUE_INDEX = 9;

    /** 资源包 */
    public static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /** 起始行 */
    private static final int STARTLINE = 5;

    /** 分割编码 */
    private static final String CONNECTOR = "@;@";

    /** 默认值为1 */
    private static final int DEFAULT_NUM = 1;

    /** 已调整 */
    private static final String ISADJUST_YES = "1";

    /**
     * @param dataRow 固定行集合
     * @param processHandler 进度条操作类
     * @Desc 数据引入接口
     */
    public void dataImport(List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
        logger.info("dataImport begin");
        // Filled by checkNullData with the file numbers of rows that pass, so checkData can query
        // all salary files in one call.
        Set<String> fileNumberSet = new HashSet<>(dataRow.size());
        // 校验是否为空
        Map<Integer, Map<Integer, String>> successRowMap = checkNullData(dataRow, processHandler, fileNumberSet);
        // Stops early when no row survives, so an empty list or an input of only incomplete rows
        // triggers no lookups and no transaction.
        if (successRowMap.size() == 0) {
            logger.info("all data checkNullData no pass");
            return;
        }
        // 基础数据校验
        Map<Integer, DynamicObject> successDataMap = checkData(successRowMap, processHandler, fileNumberSet);
        // checkData may reject every row, for example when no accumulator code resolves, so this
        // second early return skips the duplicate check and the save.
        if (successDataMap.size() == 0) {
            logger.info("all data checkData no pass");
            return;
        }
        // 校验重复数据，并封装要导入的数据
        DynamicObjectCollection accResultCollect = checkRepeatData(successDataMap, processHandler);
        // The save runs in its own new transaction. Any exception marks it for rollback and is
        // rethrown as a KDBizException carrying only the message, and the handle is closed in
        // every case. Rows were already counted as successes in checkRepeatData before this point.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
            // Every row may have been rejected as a duplicate, in which case nothing is saved.
            if (accResultCollect.size() > 0) {
                helper.save(accResultCollect);
            }
        } catch (Exception e) {
            logger.error("dataImport save error,", e);
            txHandle.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            txHandle.close();
        }
        logger.info("dataImport end");
    }

    /**
     * @Desc 校验数据，校验重复数据，封装数据
     * @param dataMap 需要导入的数据集合
     * @param processHandler 封装错误信息操作类
     * @return 数据封装为需要的dataEntity
     */
    private DynamicObjectCollection checkRepeatData(Map<Integer, DynamicObject> dataMap,
        ProgressHandler processHandler) {
        // 收集累加器、人员、档案ID集合
        Set<Long> accIdSet = dataMap.values().stream().map(obj -> obj.getLong("acc")).collect(Collectors.toSet());
        Set<Long> employeeIdSet =
            dataMap.values().stream().map(obj -> obj.getLong("employee")).collect(Collectors.toSet());
        Set<Long> fileIdSet =
            dataMap.values().stream().map(obj -> obj.getLong("salaryfile")).collect(Collectors.toSet());
        // 查询出所有相关的累加结果是否已经存在，判断存不存在相同实例
        Map<String, List<DynamicObject>> accResultDbMap = getExistAccResultMap(accIdSet, employeeIdSet, fileIdSet);
        // Groups the incoming records by the same employee, salary file and accumulator key used
        // for stored results, so a group larger than one means the input repeats an instance.
        Map<String, List<DynamicObject>> tempAccMap = dataMap.values().stream()
            .collect(Collectors.groupingBy(obj -> obj.getLong("employee") + CONNECTOR + obj.getLong("salaryfile")
                + CONNECTOR + obj.getLong("acc")));
        // Loop variables are reused across iterations; temp is the record built by checkData and
        // is completed in place before being collected.
        DynamicObject temp = null;
        DynamicObjectCollection accResultCollect = new DynamicObjectCollection();
        List<DynamicObject> tempList = null;
        DynamicObjectCollection entryList = null;
        DynamicObject entryObj = null;
        for (Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
            // 按照key集合校验
            temp = entry.getValue();
            // The key is built exactly like the one in getExistAccResultMap, so containsKey below
            // matches only the same employee, file and accumulator triple.
            String key = temp.getLong("employee") + CONNECTOR + temp.getLong("salaryfile") + CONNECTOR
                + temp.getLong("acc");
            tempList = tempAccMap.get(key);
            // 相同实例已经存在当前文件中
            if (tempList != null && tempList.size() > 1) {
                // 当前人员和累加器在文件中存在%s条重复的数据，请重新检查再引入数据。
                String msg = String.format(ResManager.loadKDString("当前人员和累加器在文件中存在%s条重复的数据，请重新检查再引入数据。",
                    "AccResultImportNewPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0]), tempList.size());
                // Every row of a repeated group is rejected, not just the later ones. With three
                // rows sharing a key, each of the three gets an error quoting 3. Unlike the other
                // messages, this one carries no row number.
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // 相同实例已存在系统中
            if (accResultDbMap.containsKey(key)) {
                // 第%s行数据，当前人员和累加器在系统中已存在相同实例的数据，请重新检查再引入数据。
                String msg = String.format(ResManager.loadKDString("第%s行数据，当前人员和累加器在系统中已存在相同实例的数据，请重新检查再引入数据。",
                    "AccResultImportNewPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // Only new instances reach this point, so the instance number is always 1, and the
            // audit fields take the current user and time.
            temp.set("instancenum", DEFAULT_NUM);
            temp.set("creator", RequestContext.get().getCurrUserId());
            temp.set("createtime", new Date());
            temp.set("modifier", RequestContext.get().getCurrUserId());
            temp.set("modifytime", new Date());
            // 设置为已调整
            temp.set("isadjust", ISADJUST_YES);
            // Records one initial adjustment entry whose amount equals the imported result value,
            // so the stored result is explained by a single adjustment with sequence 1.
            entryList = temp.getDynamicObjectCollection("adjustentry");
            if (entryList == null) {
                entryList = new DynamicObjectCollection();
            }
            entryObj = entryList.addNew();
            // 调整金额值和结果值数字相同
            entryObj.set("adjustamount", temp.getBigDecimal("resultvalue"));
            // The description is the localized text loaded from the same resource bundle as the
            // error messages.
            entryObj.set("adjustdescript", ResManager.loadKDString("初始化", "AccResultImportNewPlugin_17",
                SWC_HSAS_FORMPLUGIN, new Object[0]));
            entryObj.set("adjusttime", new Date());
            entryObj.set("adjustperson", RequestContext.get().getCurrUserId());
            entryObj.set("seq", DEFAULT_NUM);
            accResultCollect.add(temp);
            // This is the only place where a row is counted as a success.
            processHandler.incrByProgress(1, 0);
        }
        return accResultCollect;
    }

    /**
     * @Desc 查询当前数据库中所有的累加结果实例
     * @param accIdSet 累加器集合
     * @param employeeIdSet 人员集合
     * @param fileIdSet 薪资档案集合
     * @return 数据库累加结果实例集合
     */
    private Map<String, List<DynamicObject>> getExistAccResultMap(Set<Long> accIdSet, Set<Long> employeeIdSet,
        Set<Long> fileIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        String fields = "id,employee.id,salaryfile.id,acc.id,startdate,enddate,resultvalue";
        // The three IN filters are applied independently, so the query can return results whose
        // employee, file and accumulator combination never appears in the input. Those extra rows
        // only add keys that checkRepeatData never looks up.
        QFilter qFilter = new QFilter("employee.id", "in", employeeIdSet);
        qFilter.and("acc.id", "in", accIdSet);
        qFilter.and("salaryfile.id", "in", fileIdSet);
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
        // Groups stored results under the employee, file and accumulator key joined by CONNECTOR,
        // matching the key format built from the incoming records.
        return result.stream()
            .collect(Collectors.groupingBy(obj -> obj.getLong("employee.id") + CONNECTOR + obj.getLong("salaryfile.id")
                + CONNECTOR + obj.getLong("acc.id")));
    }

    /**
     * @param dataRow 二维数据集合，需要校验的数据
     * @param processHandler 封装错误信息的工具类
     * @return 校验过后的dataEntity
     * @Desc 校验数据
     */
    private Map<Integer, DynamicObject> checkData(Map<Integer, Map<Integer, String>> dataRow,
        ProgressHandler processHandler, Set<String> fileNumberSet) {
        // Keyed by the original list index, it holds a new unsaved record for each row that passes
        // every check.
        Map<Integer, DynamicObject> successRowMap = new HashMap<>(dataRow.size());

        // All reference data is loaded in batch before the row loop. Accumulators, employees and
        // salary files come through the permission service, together with the IDs the user may
        // access; currencies come through getCurrencyData.
        AccResultPermService permService = new AccResultPermService();

        // 累加器编码集合
        Set<String> accNumberSet = dataRow.values().stream().map(obj -> obj.get(ACCNUMBER_INDEX)).collect(Collectors.toSet());
        // 查询所有累加数据并判断累加器数据权限范围内
        Map<String, DynamicObject> existAccDataMap = permService.getAccDataMap(accNumberSet);
        // 获取有权限的累加器实例id集合
        Set<Long> hasPermsAccIdSet = permService.getHasPermsAccDataSet(existAccDataMap);

        // 人员编码集合
        Set<String> empNumberSet = dataRow.values().stream().map(obj -> obj.get(EMPNUMBER_INDEX)).collect(Collectors.toSet());
        // 查询所有人员数据，并判断人员在权限范围内
        Map<String, DynamicObject> personMap = permService.getEmployeeDataMap(empNumberSet);
        // 获取有权限的人员ID集合
        Set<Long> hasPermsEmployeeIdSet = permService.getHasPermsEmployeeDataSet(personMap);

        // 查询所有档案数据
        Map<String, DynamicObject> fileMap = permService.getSalaryFileData(fileNumberSet);
        // 获取有权限的档案ID集合
        Set<Long> hasPermsSalaryFileIdSet = permService.getHasPermsSalaryFileDataSet(fileMap);

        // 货币编码集合
        Set<String> currencyNumberSet =
            dataRow.values().stream().map(obj -> obj.get(CURRENCY_INDEX)).collect(Collectors.toSet());
        // 获取所有货币数据
        Map<String, DynamicObject> currencyMap = getCurrencyData(currencyNumberSet);
        // New records are instances of the hsas_accresult entity type, the same entity that
        // dataImport saves.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_accresult");
        String msg = null;
        boolean isCheckPass = true;
        DynamicObject accResult = null;
        Map<Integer, String> row = null;
        DynamicObject accObj = null;
        DynamicObject person = null;
        for (Entry<Integer, Map<Integer, String>> entry : dataRow.entrySet()) {
            row = entry.getValue();
            accResult = (DynamicObject) type.createInstance();
            // isCheckPass lets employee, dimension and value errors accumulate, so one row can
            // report several problems. A missing accumulator, an accumulator outside the user's
            // permission and an unknown currency instead stop the row at once with continue.
            isCheckPass = true;
            // 校验人员存不存在
            person = personMap.get(row.get(EMPNUMBER_INDEX));
            // A missing or unauthorized employee does not stop the row, so the accumulator checks
            // still run and add their own errors.
            if (person == null) {
                // 第%s行数据，不存在该计薪人员，请重新检查后再引入数据。
                msg = String.format(ResManager.loadKDString("第%s行数据，不存在该计薪人员，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                // 校验人员数据权限
                if (!hasPermsEmployeeIdSet.contains(person.getLong("id"))) {
                    // 第%s行数据，该计薪人员不在用户权限内，请检查权限后再引入数据。
                    msg = String.format(ResManager.loadKDString("第%s行数据，该计薪人员不在用户权限内，请检查权限后再引入数据。",
                        "AccResultImportNewPlugin_18", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    // personindexid is copied from the employee's linked person.
                    accResult.set("employee", person.getLong("id"));
                    accResult.set("personindexid", person.getLong("person.personindexid"));
                }

            }
            // 校验累加器存不存在
            accObj = existAccDataMap.get(row.get(ACCNUMBER_INDEX));
            if (accObj == null) {
                // 第%s行数据，不存在该累加器，请重新检查后再引入数据。
                msg = String.format(ResManager.loadKDString("第%s行数据，不存在该累加器，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                processHandler.putRowError(entry.getKey(), msg);
                // A row that leaves through continue must count its own failure, because the
                // isCheckPass branch at the end of the loop is skipped.
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // Permission is checked by accumulator ID against the set computed once before the
            // loop.
            if (!hasPermsAccIdSet.contains(accObj.getLong("id"))) {
                // 第%s行数据，该累加器不在用户权限内，请检查权限后再引入数据。
                msg = String.format(ResManager.loadKDString("第%s行数据，该累加器不在用户权限内，请检查权限后再引入数据。",
                    "AccResultImportNewPlugin_19", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // 校验累加器维度数据
            if (!checkAccData(accObj, entry, processHandler, fileMap, accResult, hasPermsSalaryFileIdSet)) {
                isCheckPass = false;
            }
            accResult.set("acc", accObj.getLong("id"));
            long dataTypeId = accObj.getLong("datatype.id");
            DynamicObject currency = null;
            // Currency applies only to accumulators whose data type ID is 1020. For any other type
            // the currency cell is ignored and precision comes from the accumulator.
            if (1020L == dataTypeId) {
                // An empty currency cell sets currency ID 1 but leaves the currency variable null,
                // so dealResultValueScale then rounds to 4 decimals instead of using a currency
                // precision.
                if (SWCStringUtils.isNotEmpty(row.get(CURRENCY_INDEX))) {
                    currency = currencyMap.get(row.get(CURRENCY_INDEX));
                    if (currency == null) {
                        // 第%s行数据，不存在该币别，请重新检查后再引入数据。
                        msg = String.format(ResManager.loadKDString("第%s行数据，不存在该币别，请重新检查后再引入数据。",
                            "AccResultImportNewPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                        processHandler.putRowError(entry.getKey(), msg);
                        processHandler.incrByProgress(0, 1);
                        continue;
                    }
                    accResult.set("currency", currency.getLong("id"));
                } else {
                    // 未填写币别时使用默认币别
                    accResult.set("currency", 1L);
                }
            }
            BigDecimal resultValue = null;
            try {
                // new BigDecimal throws on non-numeric text such as 12a, and the catch below
                // reports that as a non-numeric value.
                resultValue = new BigDecimal(row.get(RESULTVALUE_INDEX));
                // The text is split on the decimal point to limit digits. With a point, at most 13
                // characters may come before it and 10 after it; without one, at most 13
                // characters in total. A sign counts as a character, so -1234567890123 (14
                // characters) is rejected while 1234567890123 passes. A trailing point, as in 12.,
                // splits into one part and is judged by total length.
                String[] resultValueArr = row.get(RESULTVALUE_INDEX).split("\\.");
                if (resultValueArr.length == 2) {
                    if (resultValueArr[0].length() <= 13 && resultValueArr[1].length() <= 10) {
                        // Example: 12.34567 for a data type 1020 accumulator with no currency cell
                        // is rounded half-up to 12.3457.
                        resultValue = dealResultValueScale(accObj,dataTypeId, currency, resultValue);
                        accResult.set("resultvalue", resultValue);
                    } else {
                        // 第%s行数据，输入数字已超过小数点位前13位或小数点位后10位，请重新检查再引入数据。
                        msg = String.format(ResManager.loadKDString("第%s行数据，输入数字已超过小数点位前13位或小数点位后10位，请重新检查再引入数据。",
                            "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]),
                            entry.getKey() + STARTLINE);
                        isCheckPass = false;
                        processHandler.putRowError(entry.getKey(), msg);
                    }
                } else if (row.get(RESULTVALUE_INDEX).length() > 13) {
                    // 第%s行数据，输入数字已超过小数点位前13位或小数点位后10位，请重新检查再引入数据。
                    msg = String.format(ResManager.loadKDString("第%s行数据，输入数字已超过小数点位前13位或小数点位后10位，请重新检查再引入数据。",
                        "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    resultValue = dealResultValueScale(accObj,dataTypeId, currency, resultValue);
                    accResult.set("resultvalue", resultValue);
                }
            } catch (Exception e) {
                logger.error("parse resultValue error ", e);
                // 第%s行数据，累加结果值必须是数值，请重新检查后再引入数据。
                msg = String.format(ResManager.loadKDString("第%s行数据，累加结果值必须是数值，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            }
            // Rows that failed only non-continue checks are counted here, exactly once, however
            // many errors they collected.
            if (isCheckPass) {
                successRowMap.put(entry.getKey(), accResult);
            } else {
                processHandler.incrByProgress(0, 1);
            }
        }
        return successRowMap;
    }

    /**
     * @Desc 处理结果值精度
     * @param accObj 累加器实例
     * @param dataTypeId 累加数据类型
     * @param currency 币别数据
     * @param resultValue 累加结果值
     * @return 返回处理后的结果值
     */
    private BigDecimal dealResultValueScale(DynamicObject accObj,long dataTypeId, DynamicObject currency, BigDecimal resultValue) {
        // For data type 1020 the scale is the currency's amtprecision, or 4 when no currency
        // object was resolved, always rounding half-up. Any other type uses the accumulator's
        // dataprecision scale and the rounding mode that ItemDataUtils maps from its dataround ID.
        // setScale can also pad with zeros, so 7 with scale 2 becomes 7.00.
        if (1020L == dataTypeId) {
            if (currency == null) {
                resultValue = resultValue.setScale(4, RoundingMode.HALF_UP);
            } else {
                resultValue = resultValue.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
        } else {
            resultValue = resultValue.setScale(accObj.getInt("dataprecision.scale"),
                ItemDataUtils.getRoundingMode(accObj.getLong("dataround.id")));
        }
        return resultValue;
    }

    /**
     * @Desc 校验累加器维度参数
     * @param accObj 累加器DynamicObject对象
     * @param entry 行数据对象
     * @param processHandler 错误信息封装工具类
     * @return 是否校验通过
     */
    private boolean checkAccData(DynamicObject accObj, Entry<Integer, Map<Integer, String>> entry,
        ProgressHandler processHandler, Map<String, DynamicObject> fileMap, DynamicObject accResult,
        Set<Long> hasPermsSalaryFileIdSet) {
        // Accumulators with sub-dimension entries are rejected, but checking continues, so the row
        // also reports file and date errors.
        DynamicObjectCollection accEntry = accObj.getDynamicObjectCollection("accdimitementry");
        boolean isCheckPass = true;
        String msg;
        Map<Integer, String> row = entry.getValue();
        if (accEntry != null && accEntry.size() > 0) {
            // 第%s行数据，不可新增带有累加子维度的累加结果实例，请重新检查后再引入数据。
            msg = String.format(ResManager.loadKDString("第%s行数据，不可新增带有累加子维度的累加结果实例，请重新检查后再引入数据。",
                "AccResultImportNewPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
        }
        String accDimension = accObj.getString("accdimension");
        // Dimension value 2 ties the result to a salary file. The file number is then required,
        // must exist, must belong to the row's employee number and must be among the user's
        // permitted files. For other dimensions the file cell is not read here and salaryfile
        // stays unset.
        if ("2".equals(accDimension)) {
            if (SWCStringUtils.isEmpty(row.get(FILENUMBER_INDEX))) {
                msg = String.format(ResManager.loadKDString("第%s行数据，累加器维度为薪资档案时，档案编号字段必填，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_8", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                DynamicObject file = fileMap.get(row.get(FILENUMBER_INDEX));
                if (file == null) {
                    // 第%s行数据，不存在该薪资档案，请重新检查后再引入数据。
                    msg = String.format(ResManager.loadKDString("第%s行数据，不存在该薪资档案，请重新检查后再引入数据。",
                        "AccResultImportNewPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else if (!SWCStringUtils.equals(row.get(EMPNUMBER_INDEX), file.getString("employee.empnumber"))) {
                    msg = String.format(
                        ResManager.loadKDString("第%s行数据，计薪人员与薪资档案不匹配，请重新检查后再引入数据。",
                            "AccResultImportNewPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]),
                        entry.getKey() + STARTLINE);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else if (!hasPermsSalaryFileIdSet.contains(file.getLong("id"))) {
                    // 第%s行数据，该薪资档案不在用户权限内，请检查权限后再引入数据。
                    msg = String.format(ResManager.loadKDString("第%s行数据，该薪资档案不在用户权限内，请检查权限后再引入数据。",
                        "AccResultImportNewPlugin_20", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    // 设置档案参数
                    accResult.set("salaryfile", file.getLong("id"));
                }
            }
        }
        String startDateStr = row.get(STARTDATE_INDEX);
        Date startDate = null;
        try {
            // A date that does not parse ends the check at once, because every later branch needs
            // the parsed date.
            startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            logger.error("parse startDate error ", e);
            // 第%s行数据，累加开始日期维护的值不是日期类型，请重新检查后再引入数据。
            msg = String.format(ResManager.loadKDString("第%s行数据，累加开始日期维护的值不是日期类型，请重新检查后再引入数据。",
                "AccResultImportNewPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0]), entry.getKey() + STARTLINE);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
            return isCheckPass;
        }
        String periodType = accObj.getString("periodtype");
        int startDay = accObj.getInt("startday");
        // tempCal starts from the parsed date with HOUR, MINUTE and SECOND set to zero.
        // Calendar.HOUR is the 12-hour field, so the AM/PM field keeps its parsed value.
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(startDate);
        tempCal.set(Calendar.HOUR, 0);
        tempCal.set(Calendar.MINUTE, 0);
        tempCal.set(Calendar.SECOND, 0);
        // Period type 4 compares the whole date with the accumulator's own start date, unless
        // startdatetype is 2, in which case any date is accepted. getEndDateValue has no branch
        // for 4, so these results end at its fixed far-future date.
        if ("4".equals(periodType)) {
            if (!"2".equals(accObj.getString("startdatetype"))) {
                Date accStartDate = accObj.getDate("startdate");
                // 开始月、开始日、开始日期比较
                if (!SWCStringUtils.equals(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                    SWCDateTimeUtils.format(accStartDate, "yyyy-MM-dd"))) {
                    // 第%s行数据，累加开始日期必须与累加器设置的开始月/开始日/开始日期相同，请重新检查再引入数据。
                    msg = String.format(
                        ResManager.loadKDString("第%s行数据，累加开始日期必须与累加器设置的开始月/开始日/开始日期相同，请重新检查再引入数据。",
                            "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
                        entry.getKey() + STARTLINE);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    accResult.set("startdate", tempCal.getTime());
                    // The end date here is computed from the parsed startDate rather than tempCal.
                    // For type 4 this makes no difference, because its end date does not depend on
                    // the start.
                    accResult.set("enddate", getEndDateValue(startDate, periodType));
                }
            } else {
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        } else if ("1".equals(periodType) || "5".equals(periodType) || "2".equals(periodType)) {
            // Period types 1, 5 and 2 require both month and day to match. Calendar months are
            // zero-based, so startmonth is decreased by one: startmonth 4 with startday 1 accepts
            // only 1 April of any year. setTime replaces the time fields zeroed above with those
            // of the parsed date.
            tempCal.setTime(startDate);
            int startMonth = Integer.parseInt(accObj.getString("startmonth")) - 1;
            if (tempCal.get(Calendar.MONTH) == startMonth && tempCal.get(Calendar.DAY_OF_MONTH) == startDay) {
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            } else {
                // 第%s行数据，累加开始日期必须与累加器设置的开始月/开始日/开始日期相同，请重新检查再引入数据。
                msg = String.format(
                    ResManager.loadKDString("第%s行数据，累加开始日期必须与累加器设置的开始月/开始日/开始日期相同，请重新检查再引入数据。",
                        "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    entry.getKey() + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            }
        } else {
            // All other period types, including 3, only require the day of month to equal
            // startday; startday 15 accepts the 15th of any month.
            tempCal.setTime(startDate);
            if ((tempCal.get(Calendar.DAY_OF_MONTH)) != startDay) {
                // 第%s行数据，累加开始日期必须与累加器设置的开始月/开始日/开始日期相同，请重新检查再引入数据。
                msg = String.format(
                    ResManager.loadKDString("第%s行数据，累加开始日期必须与累加器设置的开始月/开始日/开始日期相同，请重新检查再引入数据。",
                        "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    entry.getKey() + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        }
        return isCheckPass;
    }

    /**
     * @Desc 根据累加开始日期、累加器的统计周期计算得到累加结束日期
     * @param startDate 累加开始日期
     * @param periodType 累加器的统计周期
     * @return 计算得到累加结束日期
     */
    private Date getEndDateValue(Date startDate, String periodType) {
        // Each periodic type adds its period length, steps back one day, then sets the time to
        // 23:59:59 so the end covers the whole last day. Type 1 maps a start of 1 January to 31
        // December.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        if ("1".equals(periodType)) {
            startCal.add(Calendar.YEAR, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else if ("5".equals(periodType)) {
            // Type 5 spans six months: a start of 1 January ends on 30 June.
            startCal.add(Calendar.MONTH, 6);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else if ("2".equals(periodType)) {
            // Type 2 spans three months: a start of 1 April ends on 30 June.
            startCal.add(Calendar.MONTH, 3);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else if ("3".equals(periodType)) {
            // Type 3 spans one month: a start of 15 March ends on 14 April. Calendar.add clamps to
            // the month's last day, so a start of 31 January first lands on the last day of
            // February and then steps back one day.
            startCal.add(Calendar.MONTH, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else {
            // Types without a period, including 4, get one fixed far-future end date. set
            // overwrites every date and time field except milliseconds.
            startCal.set(2199, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        return startCal.getTime();
    }

    /**
     * @Desc 获取所有非禁用状态和未失效的币别数据，按照币别编码获取
     * @param currencyNumberSet 币别编码集合
     * @return 没有禁用和失效的币别数据
     */
    private Map<String, DynamicObject> getCurrencyData(Set<String> currencyNumberSet) {
        // Only currencies with enable 1 and status C are loaded, so checkData reports a disabled
        // currency as not existing.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        String fields = "id,number,amtprecision";
        QFilter filter = new QFilter("number", "in", currencyNumberSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // For duplicate numbers the first record returned is kept, which avoids the
        // IllegalStateException that toMap throws on a repeated key.
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj, (key1, key2) -> {
            return key1;
        }));
    }

    /**
     * @param dataRow 原始数据集合
     * @param processHandler 封装错误信息的工具类
     * @param fileNumberSet 存放档案编号的集合，为了后续可以批量查询
     * @return 校验 没有通过的数据进行processHandler封装，通过的数据直接返回到外层
     * @Desc 校验固定行数据中是否为空
     */
    private Map<Integer, Map<Integer, String>> checkNullData(List<Map<Integer, String>> dataRow,
        ProgressHandler processHandler, Set<String> fileNumberSet) {
        // Keyed by the row's index in the input list, which the later stages keep as the key for
        // error reporting. Messages show index + STARTLINE, so index 0 is reported as row 5.
        Map<Integer, Map<Integer, String>> successRowMap = new HashMap<>(16);
        Map<Integer, String> row = null;
        boolean isCheckPass = true;
        int size = dataRow.size();
        for (int index = 0; index < size; index++) {
            row = dataRow.get(index);
            // Every required cell is checked even after one fails, so a row can collect up to four
            // errors: employee number, accumulator number, start date and result value. The file
            // number is optional here; whether it is needed is decided in checkAccData from the
            // accumulator's dimension.
            isCheckPass = true;
            // 校验员工编码
            if (SWCStringUtils.isEmpty(row.get(EMPNUMBER_INDEX))) {
                // 第%s行数据，工号必填，请重新检查后再引入数据。
                String msg = String.format(ResManager.loadKDString("第%s行数据，工号必填，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]), index + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(index, msg);
            }
            // 校验累加器编码
            if (SWCStringUtils.isEmpty(row.get(ACCNUMBER_INDEX))) {
                // 第%s行数据，累加器编码必填，请重新检查后再引入数据。
                String msg = String.format(ResManager.loadKDString("第%s行数据，累加器编码必填，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]), index + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(index, msg);
            }
            // 校验累加开始日期
            if (SWCStringUtils.isEmpty(row.get(STARTDATE_INDEX))) {
                // 第%s行数据，累加开始日期必填，请重新检查后再引入数据。
                String msg = String.format(ResManager.loadKDString("第%s行数据，累加开始日期必填，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]), index + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(index, msg);
            }
            // 校验累加结果值
            if (SWCStringUtils.isEmpty(row.get(RESULTVALUE_INDEX))) {
                // 第%s行数据，累加结果值必填，请重新检查后再引入数据。
                String msg = String.format(ResManager.loadKDString("第%s行数据，累加结果值必填，请重新检查后再引入数据。",
                    "AccResultImportNewPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]), index + STARTLINE);
                isCheckPass = false;
                processHandler.putRowError(index, msg);
            }
            if (isCheckPass) {
                successRowMap.put(index, row);
                // Only numbers from passing rows are gathered, which limits the salary file query
                // in checkData to rows still in play.
                if (SWCStringUtils.isNotEmpty(row.get(FILENUMBER_INDEX))) {
                    fileNumberSet.add(row.get(FILENUMBER_INDEX));
                }
            } else {
                // A failing row is counted once, however many of its cells were empty.
                processHandler.incrByProgress(0, 1);
            }
        }
        return successRowMap;
    }

}
