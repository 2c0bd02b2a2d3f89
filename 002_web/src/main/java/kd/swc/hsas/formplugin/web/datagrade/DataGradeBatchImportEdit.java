/*
 * Drives the batch import of a data grade table from Excel into a child form opened from a parent
 * page. Clicking the import button opens the import window with this plugin as the data port. The
 * framework first calls onValidateTemplate, which rebuilds the expected header from the
 * "entryentity" columns and compares it with the file. Then dataImport runs three checks in a
 * fixed order: missing cells, per-type format with precision or length, and duplicate condition
 * rows. Only if every check passes are the rows loaded into "entryentity" and flattened into an
 * app cache entry keyed by the parent page id. Column field ids carry the value type between their
 * first and last '-', such as "condition-abc-7" giving type "abc" and config id "7".
 */
package kd.swc.hsas.formplugin.web.datagrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Acts as both the form plugin of the child import page and the IDataPort callback target that the
 * import window calls back into. The dataHead row 0 it receives holds field ids, and a later head
 * row holds display names.
 */
public class DataGradeBatchImportEdit extends SWCDataBaseEdit implements IDataPort {


    /**
     * Shared logger, used where a date cell fails to parse during row loading and where a row map
     * cannot be re-instantiated while copying.
     */
    private static Log log = LogFactory.getLog(DataGradeBatchImportEdit.class);

    // 最大条数
    private static final int MAXROWCOUNT = 5000;


    /**
     * Reacts only to the "donothing_import" operation and ignores all other operation keys, after
     * letting the base class handle the event first.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "donothing_import")) {
            //打开批量引入起始页
            IDataPort.openImportWindow(getView(), this, ResManager.loadKDString("数据分级表批量引入起始页", "DataGradeBatchImportEdit_1",
                    "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * Row 0 of the head is the field-id row built by getSourceHeadData, and row 2 is read as the
     * display names used in error messages. If any check fails, the method returns before
     * deleteEntryData runs, so the current entry rows stay as they were and the cache is left
     * unchanged.
     */
    @Override
    public void dataImport(DataImportEvent evt) {
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        Map<Integer, String> colMap = dataHead.get(0);
        Map<Integer, String> nameMap = dataHead.get(2);
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        ProgressHandler processHandler = evt.getProcessHandler();
        //引入数据校验
        boolean checkResult = checkImportData(colMap, nameMap, dataRow, processHandler);
        if (!checkResult) {
            return;
        }
        //将excel中数据加入子页面分录中
        addSubDataRows(colMap, dataRow);
        //将分录数据写入缓存中，不需要展示
        setGradeDataToCache();
    }

    /**
     * Flattens the entry grid into one map per cell with rownum, fieldid, fieldName and value,
     * then stores the list under the parent page id plus "_subPageGradeCache". For example, two
     * rows with three condition or result fields each give six maps.
     */
    private void setGradeDataToCache() {
        List<Map<String,Object>> dataList = new ArrayList<>(10);
        DynamicObjectCollection gradeDatas = (DynamicObjectCollection) getModel().getEntryEntity("entryentity");
        // An empty or missing entry still writes an empty list, so older import data cached for
        // the same parent page is overwritten rather than left behind.
        if(gradeDatas == null || gradeDatas.size() == 0) {
            //清空缓存
            ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
            String parentPageId = this.getView().getParentView().getPageId();
            appCache.put(parentPageId + "_subPageGradeCache" ,dataList);
            return;
        }

        // Properties are scanned in the type's property order. rownum takes the seq value only if
        // the "seq" property comes before the field in that order, otherwise it is 0.
        for (DynamicObject dataObj : gradeDatas) {
            DataEntityPropertyCollection properties = dataObj.getDynamicObjectType().getProperties();
            //行号
            int seq = 0;
            for (IDataEntityProperty propertie : properties) {
                //配置项字段id
                String fieldId = propertie.getName();
                if(SWCStringUtils.equals(fieldId, "seq")) {
                    seq = dataObj.getInt("seq");
                } else if(fieldId.startsWith("condition-") || fieldId.startsWith("result-")) {
                    LocaleString fieldNameLocal =  propertie.getDisplayName();
                    //配置项字段名称
                    String fieldName = fieldNameLocal.toString();
                    //配置项值
                    Object value = dataObj.get(fieldId);
                    Map<String,Object> dataMap = new HashMap<>(16);
                    dataMap.put("rownum",seq);
                    dataMap.put("fieldid",fieldId);
                    dataMap.put("fieldName",fieldName);
                    dataMap.put("value",value);
                    dataList.add(dataMap);
                }
            }
        }
        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String parentPageId = this.getView().getParentView().getPageId();
        appCache.put(parentPageId + "_subPageGradeCache" ,dataList);
    }


    /**
     * The order matters: nullDataCheck guarantees every column key is present before dataTypeCheck
     * parses the values. Only after that can conditionValueCheck call BigDecimal on the numeric
     * cells of any two rows.
     */
    public boolean checkImportData(Map<Integer, String> colMap, Map<Integer, String> nameMap, List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
        //非空校验
        if (!nullDataCheck(colMap, nameMap, dataRow, processHandler)) {
            return false;
        }
        //字段类型数据校验
        if (!dataTypeCheck(colMap, nameMap, dataRow, processHandler)) {
            return false;
        }
        //excel中的数据校验
        if(conditionValueCheck(colMap,nameMap,dataRow,processHandler)) {
            return false;
        }
        //返回进度条信息
        processHandler.updateProgress(dataRow.size(),0);
        return true;
    }

    /**
     * excel中条件值重复性校验
     * @param colMap
     * @param nameMap
     * @param dataRow
     * @param processHandler
     * @return
     */
    public boolean conditionValueCheck(Map<Integer, String> colMap, Map<Integer, String> nameMap, List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
        int rowSize = dataRow.size();
        //只有一条数据，不需要检验
        if(rowSize == 1) {
            return false;
        }

        //将条件相关的数据放入条件字段map中
        Map<Integer, String> conditionFieldMap = new LinkedHashMap<>(16);
        // Only columns whose field id starts with "condition-" are kept, keyed by their original
        // column index. Result columns never count toward a duplicate.
        for(Map.Entry<Integer,String> entry : colMap.entrySet()) {
            //配置项字段id
            String fieldId = entry.getValue();
            //不是条件值类
            if(!fieldId.startsWith("condition-")) {
                continue;
            }
            conditionFieldMap.put(entry.getKey(), entry.getValue());
        }

        //条件字段数量
        int lineSize = conditionFieldMap.size();

        //第一层for循环
        for(int i = 0; i < rowSize -1; i++) {
            Map<Integer, String> preRowMap = dataRow.get(i);
            //第二层循环
            for(int j = i + 1; j < rowSize; j++) {
                Map<Integer, String> lastRowMap = dataRow.get(j);
                //从第一个条件字段开始比较
                boolean isMatch = true;
                // The loop reads columns 0 through count-1 by index m, both from conditionFieldMap
                // and from the row maps. This matches the condition columns only when they occupy
                // the leading column positions of the template.
                for(int m = 0; m < lineSize; m++) {
                    //条件配置项字段id
                    String fieldId = conditionFieldMap.get(m);
                    if(!fieldId.contains("-")) {
                        isMatch = false;
                        break;
                    }
                    //前一条数据条件配置项值
                    String preVal = preRowMap.get(m);
                    //后一条数据条件配置项值
                    String lastVal = lastRowMap.get(m);
                    //类型文本，整数，小数，金额，日期
                    String valueType = fieldId.substring(fieldId.indexOf('-') + 1, fieldId.lastIndexOf('-'));
                    //文本类型数据
                    if(SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getDesc(), valueType)) {
                            // Text conditions are compared exactly, so values differing only in
                            // case or spacing are not duplicates.
                            if(!SWCStringUtils.equals(preVal,lastVal)) {
                                isMatch = false;
                                break;
                            }
                    }
                    //数值型数据
                    else if(SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getDesc(),valueType) || SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getDesc(),valueType)
                            || SWCStringUtils.equals(DataGradeValueTypeEnum.INTEGER.getDesc(),valueType)) {
                        // Thousands separators are removed first, so "1,000" and "1000.00" compare
                        // equal through compareTo, which ignores scale.
                        preVal = preVal.replace(",", "");
                        lastVal = lastVal.replace(",", "");
                        BigDecimal preBd = new BigDecimal(preVal);
                        BigDecimal lastBd = new BigDecimal(lastVal);
                        if(preBd.compareTo(lastBd) != 0) {
                            isMatch = false;
                            break;
                        }
                    }
                    //日期型数据
                    else if(SWCStringUtils.equals(DataGradeValueTypeEnum.DATE.getDesc(),valueType)) {
                        try {
                            Date preDate = SWCDateTimeUtils.parseDate(preVal, "yyyy-MM-dd");
                            Date lastDate = SWCDateTimeUtils.parseDate(lastVal, "yyyy-MM-dd");
                            // Dates are compared by epoch milliseconds after parsing with the
                            // pattern yyyy-MM-dd. A value that cannot be parsed makes the pair
                            // count as different rather than failing the import here.
                            if(preDate.getTime() != lastDate.getTime()) {
                                isMatch = false;
                                break;
                            }
                        } catch (ParseException e) {
                            isMatch = false;
                            break;
                        }
                    }
                }
                //当前条件全部相同，选项数据校验失败
                if(isMatch) {
                    processHandler.updateProgress(0, rowSize);
                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据与第{1}行数据条件值重复，请重新检查再引入数据", "DataGradeBatchImportEdit_9", "swc-hsas-formplugin", new Object[0]),j + 1,i + 1);
                    processHandler.putRowError(j, msg);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 字段类型校验
     * @param colMap
     * @param nameMap
     * @param dataRow
     * @param processHandler
     * @return
     */
    public boolean dataTypeCheck(Map<Integer, String> colMap, Map<Integer, String> nameMap, List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
        int size = dataRow.size();
        //父页面缓存中的条件、结果配置项
        SWCPageCache cache = new SWCPageCache(getView().getParentView());
        String conditionStr = (String) cache.get("conditiondatas", String.class);
        String resultStr = (String) cache.get("resultdatas", String.class);
        //第一层for循环
        for (int i = 0; i < size; i++) {
            Map<Integer, String> dataMap = dataRow.get(i);
            int index = colMap.size();
            for (int j = 0; j < index; j++) {
                //配置项字段id
                String fieldId = colMap.get(j);
                // A column whose field id has no '-' ends the check with true-looking "false" only
                // as a return value, without recording any row error or progress.
                if (!fieldId.contains("-")) {
                    return false;
                }
                String valueType = fieldId.substring(fieldId.indexOf('-') + 1, fieldId.lastIndexOf('-'));
                String value = dataMap.get(j);
                // Any exception in this block is turned into the type-mismatch error for the cell.
                // This includes a BigDecimal or Integer parse failure, a date parse failure, or a
                // null cell value.
                try {
                    //小数类型：校验数值及精度
                    if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                        value = value.replace(",", "");
                        // This BigDecimal is built only to reject non-numeric text, and the object
                        // itself is discarded.
                        new BigDecimal(value);
                        String id = fieldId.substring(fieldId.lastIndexOf('-') + 1);
                        if (fieldId.startsWith("condition")) {
                            // If the parent holds no condition config, precision is not checked,
                            // and the same applies when the id is not found in the array.
                            if (SWCStringUtils.isEmpty(conditionStr)) {
                                continue;
                            }
                            JSONArray conditionArray = JSONArray.parseArray(conditionStr);
                            JSONObject dataObj = getObjById(conditionArray, id, "condition");
                            if (!SWCObjectUtils.isEmpty(dataObj)) {
                                int accuracy = dataObj.getIntValue("conditionaccuracy");
                                int flag = 0;
                                // The decimal places are counted as the characters after the first
                                // '.'. For example, "1,234.567" becomes "1234.567" with 3 places,
                                // which fails when conditionaccuracy is 2. A value with no '.'
                                // counts as 0 places.
                                if (value.indexOf('.') != -1) {
                                    String decimalNumber = value.substring(value.indexOf('.') + 1);
                                    flag = decimalNumber.length();
                                }
                                if (flag > accuracy) {
                                    processHandler.updateProgress(0, size);
                                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据的数据精度与设置的不匹配，请重新检查再引入数据", "DataGradeBatchImportEdit_7", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                                    processHandler.putRowError(i, msg);
                                    return false;
                                }
                            }
                            continue;
                        }
                        // For result columns the precision comes from "resultaccuracy". A column
                        // that starts with neither prefix gets only the numeric parse check.
                        if (fieldId.startsWith("result") && !SWCStringUtils.isEmpty(resultStr)) {
                            JSONArray resultArray = JSONArray.parseArray(resultStr);
                            JSONObject dataObj = getObjById(resultArray, id, "result");
                            if (!SWCObjectUtils.isEmpty(dataObj)) {
                                int accuracy = dataObj.getIntValue("resultaccuracy");
                                int flag = 0;
                                if (value.indexOf('.') != -1) {
                                    String decimalNumber = value.substring(value.indexOf('.') + 1);
                                    flag = decimalNumber.length();
                                }
                                if (flag > accuracy) {
                                    processHandler.updateProgress(0, size);
                                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据的数据精度与设置的不匹配，请重新检查再引入数据", "DataGradeBatchImportEdit_7", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                                    processHandler.putRowError(i, msg);
                                    return false;
                                }
                            }
                        }
                        continue;
                    }
                    //金额类型：校验数值及精度
                    if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                        value = value.replace(",", "");
                        new BigDecimal(value);
                        String id = fieldId.substring(fieldId.lastIndexOf('-') + 1);
                        if (fieldId.startsWith("condition")) {
                            if (SWCStringUtils.isEmpty(conditionStr)) {
                                continue;
                            }
                            JSONArray conditionArray = JSONArray.parseArray(conditionStr);
                            JSONObject dataObj = getObjById(conditionArray, id, "condition");
                            if (!SWCObjectUtils.isEmpty(dataObj)) {
                                // Amounts use the "amtPrecision" key for both condition and result
                                // entries, not the accuracy keys that decimals use.
                                int currency = dataObj.getIntValue("amtPrecision");
                                int flag = 0;
                                if (value.indexOf('.') != -1) {
                                    String decimalNumber = value.substring(value.indexOf('.') + 1);
                                    flag = decimalNumber.length();
                                }
                                if (flag > currency) {
                                    processHandler.updateProgress(0, size);
                                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据的数据精度与设置的不匹配，请重新检查再引入数据", "DataGradeBatchImportEdit_7", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                                    processHandler.putRowError(i, msg);
                                    return false;
                                }
                            }
                            continue;
                        }
                        if (fieldId.startsWith("result") && !SWCStringUtils.isEmpty(resultStr)) {
                            JSONArray resultArray = JSONArray.parseArray(resultStr);
                            JSONObject dataObj = getObjById(resultArray, id, "result");
                            if (!SWCObjectUtils.isEmpty(dataObj)) {
                                int currency = dataObj.getIntValue("amtPrecision");
                                int flag = 0;
                                if (value.indexOf('.') != -1) {
                                    String decimalNumber = value.substring(value.indexOf('.') + 1);
                                    flag = decimalNumber.length();
                                }
                                if (flag > currency) {
                                    processHandler.updateProgress(0, size);
                                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据的数据精度与设置的不匹配，请重新检查再引入数据", "DataGradeBatchImportEdit_7", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                                    processHandler.putRowError(i, msg);
                                    return false;
                                }
                            }
                        }
                        continue;
                    }
                    //整数类型
                    if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                        // Integer.valueOf accepts no separators or decimal point, so "1,000" or
                        // "5.0" is reported as a type mismatch.
                        Integer.valueOf(value);
                        continue;
                    }
                    // Types other than text skip the length check. Dates are only parse-checked,
                    // and an unknown type is not checked at all.
                    if (!SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                        //日期类型
                        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                            // The parsed date is discarded, and a ParseException from a bad date
                            // reaches the catch below.
                            SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
                        }
                        continue;
                    }
                    //文本类型：校验长度
                    String id = fieldId.substring(fieldId.lastIndexOf('-') + 1);
                    if (fieldId.startsWith("condition")) {
                        if (SWCStringUtils.isEmpty(conditionStr)) {
                            continue;
                        }
                        JSONArray conditionArray = JSONArray.parseArray(conditionStr);
                        JSONObject dataObj = getObjById(conditionArray, id, "condition");
                        if (!SWCObjectUtils.isEmpty(dataObj)) {
                            int length = dataObj.getIntValue("conditionlength");
                            if (value.length() > length) {
                                processHandler.updateProgress(0, size);
                                String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据的数据长度超过最大长度，请重新检查再引入数据", "DataGradeBatchImportEdit_8", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                                processHandler.putRowError(i, msg);
                                return false;
                            }
                        }
                        continue;
                    }
                    if (!fieldId.startsWith("result") || SWCStringUtils.isEmpty(resultStr)) {
                        continue;
                    }
                    JSONArray resultArray = JSONArray.parseArray(resultStr);
                    JSONObject dataObj = getObjById(resultArray, id, "result");
                    if (SWCObjectUtils.isEmpty(dataObj)) {
                        continue;
                    }
                    int length = dataObj.getIntValue("resultlength");
                    // A result value exactly as long as the configured length passes, and only a
                    // longer value fails.
                    if (value.length() <= length) {
                        continue;
                    }
                    processHandler.updateProgress(0, size);
                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据的数据长度超过最大长度，请重新检查再引入数据", "DataGradeBatchImportEdit_8", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                    processHandler.putRowError(i, msg);
                    return false;
                } catch (Exception e) {
                    //数据类型不匹配
                    processHandler.updateProgress(0, size);
                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据的数据类型与设置的不匹配，请重新检查再引入数据", "DataGradeBatchImportEdit_6", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                    processHandler.putRowError(i, msg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取json对象
     * @param dataArray
     * @param id
     * @return
     */
    public JSONObject getObjById(JSONArray dataArray, String id,String entryType) {
        int size = dataArray.size();
        for(int i = 0; i < size; i ++) {
            JSONObject dataObj = dataArray.getJSONObject(i);
            String fieldId = "";
            if(SWCStringUtils.equals(entryType, "condition")) {
                fieldId = dataObj.getString("conditionid");
            } else if(SWCStringUtils.equals(entryType, "result")) {
                fieldId = dataObj.getString("resultid");
            }
            if(SWCStringUtils.equals(id, fieldId)) {
                return dataObj;
            }
        }
        return null;
    }


    /**
     * Checks each row for a key at every column index from 0 to colMap.size()-1 and reports the
     * first missing one with its 1-based row and column name. Only key presence is checked, so a
     * present key holding blank text passes here.
     */
    public boolean nullDataCheck(Map<Integer, String> colMap, Map<Integer, String> nameMap, List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
        int size = dataRow.size();
        //第一层for循环
        for (int i = 0; i < size; i++) {
            Map<Integer, String> dataMap = dataRow.get(i);
            //判断列数是否有空数据
            int index = colMap.size();
            for (int j = 0; j < index; j++) {
                if (!dataMap.containsKey(j)) {
                    //返回进度条
                    processHandler.updateProgress(0, size);
                    //字段名称
                    String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据，{1}引入数据没有填写完整，请填写完整后再导入", "DataGradeBatchImportEdit_5", "swc-hsas-formplugin", new Object[0]), i + 1, nameMap.get(j));
                    processHandler.putRowError(i, msg);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void afterImport(DataImportEvent evt) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        getView().getParentView().updateView("dataentry");

        getView().sendFormAction(this.getView().getParentView());

        this.getView().updateView();
    }

    /**
     * Replaces the grid contents with the imported rows, converting each cell by its column type.
     * Decimals and amounts become BigDecimal with commas removed, integers Integer, text stays as
     * is, and dates are parsed as yyyy-MM-dd. beginInit and endInit bracket the load so the rows
     * are written as initial data.
     */
    public void addSubDataRows(Map<Integer, String> colMap, List<Map<Integer, String>> dataRow) {

        //清楚分录中数据
        this.getView().getModel().deleteEntryData("entryentity");
        //数据写回模型对象
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // The row load below runs between beginInit and endInit.
        model.beginInit();

        TableValueSetter setter = new TableValueSetter();

        int size = colMap.size();
        for (int i = 0; i < size; i++) {
            setter.addField(colMap.get(i),new Object[]{});
        }
        size = dataRow.size();
        for (int i = 0; i < size; i++) {
            Map<Integer, String> dataMap = dataRow.get(i);
            // The array is sized by the column count, and cells that are not filled stay null.
            Object[] rowObj = new Object[colMap.size()];
            int length = dataMap.size();
            // Cells are read by index from 0 to the row map size - 1. Because nullDataCheck has
            // already required every column key, these indices line up with colMap.
            for(int j = 0; j < length; j ++) {
                String fieldId = colMap.get(j);
                String value = dataMap.get(j);
                int dashIndex = fieldId.indexOf('-');
                // A column whose field id has no '-' carries no value type and is left null in the
                // row.
                if(dashIndex == -1) {
                    continue;
                }
                String valType = fieldId.substring(dashIndex + 1, fieldId.lastIndexOf('-'));
                if(SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                    //去掉千分位的,
                    value = value.replace(",","");
                    rowObj[j] = new BigDecimal(value);
                } else if(SWCStringUtils.equals(valType,DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                    value = value.replace(",","");
                    rowObj[j] = new BigDecimal(value);
                } else if(SWCStringUtils.equals(valType,DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    rowObj[j] = Integer.valueOf(value);
                } else if(SWCStringUtils.equals(valType,DataGradeValueTypeEnum.TEXT.getDesc())) {
                    rowObj[j] = value;
                } else if(SWCStringUtils.equals(valType,DataGradeValueTypeEnum.DATE.getDesc())) {
                        try {
                            // A date that fails to parse is logged and its cell stays null. The
                            // row is still created.
                            rowObj[j] = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
                        } catch (ParseException e) {
                            log.error(e);
                        }
                }
            }
            setter.addRow(rowObj);
        }
        // Rows are created in one batch from the setter, whose field order matches colMap's column
        // order. The entry is then read back and handed to updateEntryCache so the model's cached
        // entry reflects the new rows.
        model.batchCreateNewEntryRow("entryentity", setter);
        //更新实体缓存
        DynamicObjectCollection gradeDatas = (DynamicObjectCollection) model.getEntryEntity("entryentity");
        model.updateEntryCache(gradeDatas);
        model.endInit();
    }

    /**
     * Replaces the parent view's "dataentry" grid with one row per imported cell holding a 1-based
     * row number, field id, value and display name. For example, 3 Excel rows with 4 cells each
     * give 12 rows.
     */
    public void addMainDataRows(Map<Integer, String> colMap, Map<Integer, String> nameMap, List<Map<Integer, String>> dataRow) {

        //清除父页面分录中数据
        this.getView().getParentView().getModel().deleteEntryData("dataentry");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getParentView().getModel();

        model.beginInit();

        TableValueSetter setter = new TableValueSetter();

        setter.addField("rownum");
        setter.addField("fieldid");
        setter.addField("value");
        setter.addField("fieldname");

        int size = dataRow.size();
        for(int i = 0; i < size; i ++) {
            //每行数据
            Map<Integer, String> dataMap = dataRow.get(i);
            for(Map.Entry<Integer, String> entry : dataMap.entrySet()) {
                Integer index = entry.getKey();
                String fieldId = colMap.get(index);
                String value = entry.getValue();
                //去掉千分位的,
                value = value.replace(",","");
                //字段名称
                String fieldname = nameMap.get(index);
                setter.addRow(new Object[]{i + 1, fieldId, value, fieldname});
            }
        }

        model.batchCreateNewEntryRow("dataentry", setter);
        //更新实体缓存
        DynamicObjectCollection gradeDatas = (DynamicObjectCollection) model.getEntryEntity("dataentry");
        model.updateEntryCache(gradeDatas);
        model.endInit();
    }

    //原来Excel中的数据
    private List<Map<Integer, String>> copyList(List<Map<Integer, String>> dataRows) {
        List<Map<Integer, String>> deepCopyList = new ArrayList<>(dataRows.size());
        for (Map<Integer, String> dataRow : dataRows
        ) {
            try {
                // This needs the map class to have an accessible no-arg constructor. If creation
                // fails, the error is logged and that row is left out, so the result can be
                // shorter than the input.
                Map<Integer, String> newInstance = dataRow.getClass().newInstance();
                newInstance.putAll(dataRow);
                deepCopyList.add(newInstance);
            } catch (InstantiationException e) {
                log.error(e);
            } catch (IllegalAccessException e) {
                log.error(e);
            }
        }

        return deepCopyList;
    }


    //原来Excel中的数据和导出时保存的数据：判断两个map里面的个数和每个map里面的key value是否相等
    public boolean chekMapEqual(Map<Integer, String> map, Map<Integer, String> beCompareMap) {
        if (map.size() != beCompareMap.size()) {
            return false;
        }
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            String m1value = entry.getValue() == null ? "" : entry.getValue();
            String m2value = beCompareMap.get(entry.getKey()) == null ? "" : beCompareMap.get(entry.getKey());
            if (!m1value.equals(m2value)) {
                return false;
            }
        }
        return true;
    }

    //比较:List<Map<integer,String>>的中的数据是否相等
    public boolean isEqualCollection(List<Map<Integer, String>> beCompareList, List<Map<Integer, String>> compareList) {
        if (null == beCompareList || null == compareList || beCompareList.size() != compareList.size()) {
            return false;
        }

        for (int i = 0; i < beCompareList.size(); i++) {
            if (!chekMapEqual(beCompareList.get(i), compareList.get(i))) {
                return false;
            }
        }
        return true;
    }

    /*获取分录的表头和表中所有的字段id
        Map    key:列数，value:字段id
     */
    public List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight, IDataModel model) {
        //获取表中所有的字段id
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        //真实的字段id
        Map<Integer, String> entryColId = getEntryFiledId(captions);

        // The grid is headHeight rows by one column per caption, and the filler starts writing at
        // row 0, column 0.
        String[][] headArray = new String[headHeight][captions.size()];
        SWCExportEntryHelper.fillSheetHeadArray(containers, headArray, 0, 0);
        List<Map<Integer, String>> headList = getEntryHeadStructs(headArray);

        //把固定表头和真实字段数据合并
        List<Map<Integer, String>> dataHeadSource = Lists.newArrayListWithCapacity(headHeight + 1);
        dataHeadSource.add(entryColId);
        dataHeadSource.addAll(headList);
        return dataHeadSource;
    }

    /*String[][] --> List<Map<Integer.String>>
       key:列数，value:单元格
     */
    public List<Map<Integer, String>> getEntryHeadStructs(String[][] strArray) {
        List<Map<Integer, String>> resultList = new ArrayList<>(strArray.length);
        for (int i = 0; i < strArray.length; i++) {
            Map<Integer, String> map = new HashMap<>(strArray[i].length);
            for (int j = 0; j < strArray[i].length; j++) {
                if (null != strArray[i][j]) {
                    map.put(j, strArray[i][j]);
                }
            }
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * Numbers the caption keys 0, 1, 2, and so on, following the map's key iteration order. That
     * order must match the column order fillSheetHeadArray writes, or the field ids will not line
     * up with the captions.
     */
    public Map<Integer, String> getEntryFiledId(Map<String, KeyValue> captions) {
        Map<Integer, String> result = new HashMap<>(16);
        int i = 0;
        for (String key : captions.keySet()) {
            result.put(i, key);
            i++;
        }
        return result;
    }

    /**
     * Reads the runtime control metadata of the given view and returns the column descriptions of
     * its "entryentity" grid.
     */
    public List<Map<String, Object>> geEntryColumns(IFormView entryView) {
        //获取分录的列表
        Map<String, Object> map = SWCExportEntryHelper.invokeLoadCustomControlMetas(entryView);
        return SWCExportEntryHelper.getEntryColumnsFromMeta((Map) map.get("metas"), "entryentity");
    }

    /**
     * Converts the column descriptions into containers and removes those named in ignoreSet before
     * returning them. An empty set keeps every column.
     */
    public List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns, Set<String> ignoreSet) {
        EntryColumnWrapper wrapper = SWCExportEntryHelper.convertToEntryColumnInfo(columns);
        List<EntryColumnContainer> containers = wrapper.getContainers();
        SWCExportEntryHelper.removeIgnoreColumn(containers, ignoreSet);
        return containers;
    }


    /**
     * Configures a Complete import capped at MAXROWCOUNT rows, with localized template caption and
     * sheet model name.
     */
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        ImportConfig config = new ImportConfig();
        config.setImportType(ImportConfig.ImportType.Complete);
        config.setMaxRowCount(MAXROWCOUNT);
        String templateFirstName = ResManager.loadKDString("数据分级表-批量引入模板", "DataGradeBatchImportEdit_2", "swc-hsas-formplugin", new Object[0]);
        config.setTemplateCaption(templateFirstName);

        //sheet name: Data Name
        String modelName = ResManager.loadKDString("数据分级表", "DataGradeBatchImportEdit_3", "swc-hsas-formplugin", new Object[0]);
        config.setModelName(modelName);
        LocalDate now = LocalDate.now();
        //模板文件名：前缀 + 月日
        String templateNamePrefix = ResManager.loadKDString("数据模板_数据分级表引入模板_", "DataGradeBatchImportEdit_4", "swc-hsas-formplugin", new Object[0]);

        // The file name is the prefix plus a zero-padded month and day from the server's current
        // date. For example, March 7 gives prefix + "0307".
        config.setTemplateFileName(templateNamePrefix.concat(String.format("%02d", now.getMonthValue())).concat(String.format("%02d", now.getDayOfMonth())));

        evt.setImportConfig(config);
    }

    //上传excel，校验导入的模板数据
    @Override
    public void onValidateTemplate(DataImportEvent evt) {
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        //获取表格列
        List<Map<String, Object>> columns = geEntryColumns(this.getView());
        //需要忽略的列
        Set<String> ignoreColumns = new HashSet<>(16);
        //分录列对象的集合
        List<EntryColumnContainer> containers = getEntryColumnContainers(columns, ignoreColumns);
        //根据分录列信息计算导出excel的表头高度
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
        //获得分录数据
        List<Map<Integer, String>> dataHeadSource = getSourceHeadData(containers, headHeight, getModel());
        AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
        // 判断excel中表头和保存的表头是否一致
        ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
        // A header mismatch fails validation, shows the template-error notification, writes an
        // upload-failure log, and returns before the rows are examined.
        if (!isEqualCollection(dataHeadSource, dataHead)) {
            validateResult.failed();
            source.getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR.loadKDString());
            LogServiceHelper.addLog(getView(), ResManager.loadKDString("上传", "DataGradeBatchImportEdit_10", "swc-hsas-formplugin", new Object[0]), ResManager.loadKDString("上传失败，引入模板格式错误", "DataGradeBatchImportEdit_11", "swc-hsas-formplugin", new Object[0]));
            evt.setValidateResults(validateResult);
            return;
        }
        // 实现深度复制
        List<Map<Integer, String>> copyList = copyList(dataRow);
        // An upload with no data rows, or whose rows all failed to copy, is rejected with the "no
        // valid data" message.
        if (copyList == null || copyList.size() == 0) {
            validateResult.failed();
            source.getView().showMessage(ImportConstants.PARSED_INVALID_DATA.loadKDString(), ImportConstants.LOGGING_DATA.loadKDString(), MessageTypes.Default);
            LogServiceHelper.addLog(getView(), ResManager.loadKDString("上传", "DataGradeBatchImportEdit_10", "swc-hsas-formplugin", new Object[0]), ResManager.loadKDString("上传失败，未解析到有效数据", "DataGradeBatchImportEdit_12", "swc-hsas-formplugin", new Object[0]));
            evt.setValidateResults(validateResult);
            return;
        }
        //校验导入文件成功
        LogServiceHelper.addLog(getView(), ResManager.loadKDString("上传", "DataGradeBatchImportEdit_10", "swc-hsas-formplugin", new Object[0]), ResManager.loadKDString("文件上传成功", "DataGradeBatchImportEdit_13", "swc-hsas-formplugin", new Object[0]));
        // On success the result is set without calling failed(), which lets the framework go on to
        // dataImport.
        evt.setValidateResults(validateResult);
    }

    @Override
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        evt.setEntryColumnWrapper(wrapper);
    }
}
