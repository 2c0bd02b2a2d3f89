/*
 * Runs the spreadsheet import of adjustments to accumulation results from this list page. The
 * import operation opens the shared import start dialog, and the import framework then calls back
 * here for the configuration, the template layout, header validation, the import itself and the
 * log. When the dialog's import type is "new", the rows are handed to AccResultImportNewPlugin and
 * the template drops the dimension and adjustment columns. Any other type runs three checks on the
 * rows: required cells, value types, then database existence, permission and precision. After that
 * each matched result has the adjustment added to resultvalue and an adjustentry row appended, and
 * all results are written in one batch. importStatus and importTotalCount carry the outcome from
 * dataImport to afterImport, so both calls must run in that order on the same instance.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.swc.hsas.business.accumulator.AccResultPermService;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 累加结果列表引入插件
 * 
 */
public class AccResultListImportPlugin extends SWCDataBaseEdit implements IDataPort {
       /**
        * Used only by copyList, to record row maps whose class cannot be instantiated.
        */
       private static Log log = LogFactory.getLog(AccResultListImportPlugin.class);
       /**
        * 最大行数
        */
       private static final int MAXROWCOUNT = 5000;
       /**
        * 导入数据
        */
       private static final String IMPORT_DATA = "donothing_importdata";
       /**
        * 引入日志单据编号前缀
        */
       private static final String IMPORT_BILLNO_PREFIX = "IMPORT_ACCRESULT_";
       /**
        * 引入类型-新增的标识
        */
       private static final String IMPORTTYPE_NEW = "new";
       /**
        * 查看导入结果
        */
       private static final String VIEW_IMPORT_RESULT = "donothing_importdetails";
       /**
        * 忽略字段的key的集合
        */
	    public static final List<String> IGNORECOLUMN_KEY_LIST = Arrays.asList("dimension1","dimension2", "dimension3",
	            "dimension4", "dimension5","adjustamount", "adjustreason");
       /**
        * 导入的结果,默认是false
        */
       private boolean importStatus = false;
       /**
        * 导入数量
        */
       private int importTotalCount = 0;
       /**
        * 员工工号所在列的序号，从0开始
        */
       private static final int EMPNUMBER_INDEX = 0;
       /**
        * 薪资档案编码所在列的序号，从0开始
        */
       private static final int SALARYFILENUMBER_INDEX = 1;
       /**
        * 累加器编码所在列的序号，从0开始
        */
       private static final int ACCNUMBER_INDEX = 3;
       /**
        * 累加实例号所在列的序号，从0开始
        */
       private static final int INSTANCE_INDEX = 5;
       
       /**
        * Reacts only to the import operation, opening the import start form as a modal dialog;
        * every other operation key just gets the base handling.
        */
       @Override
       public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
           super.afterDoOperation(afterDoOperationEventArgs);
           String operateKey = afterDoOperationEventArgs.getOperateKey();
           if (SWCStringUtils.equals(operateKey, IMPORT_DATA)) {
               FormShowParameter importShowParameter = new FormShowParameter();
               // This entity id and this page id are passed as custom parameters, together with
               // "entryentity" as the entry key, so the dialog gets this list's identity.
               importShowParameter.setCustomParam("entityid", this.getView().getEntityId());
               importShowParameter.setFormId("hsbp_importstart");
               // Only the "new" and "override" import types are offered; the "new" value is the
               // one IMPORTTYPE_NEW branches on throughout this class.
               importShowParameter.setCustomParam("showImportType", "new,override");
               importShowParameter.setCustomParam("hideImportType", "radiofield2");
               importShowParameter.setCustomParam("entrykey", "entryentity");
               importShowParameter.setCustomParam("entryview", this.getView().getPageId());
               // closedCallBack does not check this key and refreshes the view whenever any child
               // form closes.
               importShowParameter.setCloseCallBack(new CloseCallBack(this, "ImportStartCloseCallBack"));
               importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
               importShowParameter.setCaption(ResManager.loadKDString("将数据引入到累加器", "AccResultListImportPlugin_0", "swc-hsas-formplugin"));
               this.getView().showForm(importShowParameter);
           }
       }
       
       /**
        * Sets up a complete-type import capped at MAXROWCOUNT (5000) rows, with a localized
        * caption followed by " # hsas_accresult", a model name, a dated file name and a multi-line
        * warning text.
        */
       @Override
       public void onGetImportConfig(OnGetImportConfigEvent evt) {
           ImportConfig config = new ImportConfig();
           config.setImportType(ImportConfig.ImportType.Complete);
           config.setMaxRowCount(MAXROWCOUNT);
           StringBuilder templateFirstName = new StringBuilder();
           templateFirstName.append(ResManager.loadKDString("累加结果", "AccResultListImportPlugin_1", "swc-hsas-formplugin"));
           templateFirstName.append(" # hsas_accresult");
           config.setTemplateCaption(templateFirstName.toString());
           String modelName = ResManager.loadKDString("累加结果调整", "AccResultListImportPlugin_2", "swc-hsas-formplugin");
           config.setModelName(modelName);
           LocalDate now = LocalDate.now();
           String templateNamePrefix = ResManager.loadKDString("数据模板_累加结果修改数据模板_", "AccResultListImportPlugin_3", "swc-hsas-formplugin");
           // The file name ends with month and day, each zero-padded to two digits, so an import
           // on 7 March gets the suffix "0307".
           config.setTemplateFileName(templateNamePrefix + String.format("%02d", now.getMonthValue())
                   + String.format("%02d", now.getDayOfMonth()));
           StringBuilder templateWarningInfo = new StringBuilder();
           templateWarningInfo.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求",
                   "AccResultListImportPlugin_4", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段",
                   "AccResultListImportPlugin_5", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）",
                   "AccResultListImportPlugin_6", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("3、档案编号不为空时，必填  ",
                           "AccResultListImportPlugin_23", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("4、累加子维度不为空时，必填",
        		   "AccResultListImportPlugin_24", "swc-hsas-formplugin"));
           config.setTemplateWarningInfo(templateWarningInfo.toString());
           evt.setImportConfig(config);
       }
       
       /**
        * Rebuilds the header the template should have from this view's entry column metadata and
        * compares it with the uploaded header. A mismatch fails with an error notification and a
        * log entry. A match passes only if at least one data row was parsed.
        */
       @Override
       public void onValidateTemplate(DataImportEvent evt) {
           AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
           // The import type is read from the model of the event source, the import dialog, not
           // from this list's model.
           String importType = (String) source.getView().getModel().getValue("importtype");
           List<Map<Integer, String>> dataHead = evt.getDataHead();
           List<Map<Integer, String>> dataRow = evt.getDataRow();
           List<Map<String, Object>> columns = geEntryColumns(getView());
           Set<String> ignoreColumns = new HashSet<String>(16);
           // The "new" template lacks the ignored columns, so they are removed from the expected
           // header too, or every "new" upload would count as a template error.
           if (IMPORTTYPE_NEW.equals(importType)) {
               ignoreColumns.addAll(IGNORECOLUMN_KEY_LIST);
           }
           List<EntryColumnContainer> containers = getEntryColumnContainers(columns, ignoreColumns);
           // The header height is derived from the containers, so nested column groups give more
           // than one header row.
           int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
           // The first map holds the field keys by column index and each following map holds one
           // header row, the same shape the uploaded dataHead is compared against.
           List<Map<Integer, String>> dataHeadSource = getSourceHeadData(containers, headHeight, getModel());// 获取源数据
           ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
           // The comparison is by position and row: both lists must have the same size and each
           // pair of maps must match, with null and missing values compared as empty strings.
           if (!isEqualCollection(dataHeadSource, dataHead)) {
               validateResult.failed();
               source.getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR.loadKDString());
               LogServiceHelper.addLog(getView(),
                       ResManager.loadKDString("上传", "AccResultListImportPlugin_7", "swc-hsas-formplugin"),
                       ResManager.loadKDString("上传失败，引入模板格式错误", "AccResultListImportPlugin_8", "swc-hsas-formplugin"));
               evt.setValidateResults(validateResult);
               return;
           }
           // The copy is used only for its size; rows whose map class cannot be instantiated are
           // left out of it, so they do not count toward the non-empty check.
           List<Map<Integer, String>> copyList = copyList(dataRow);
           if (copyList != null && copyList.size() != 0) {
               LogServiceHelper.addLog(getView(),
                       ResManager.loadKDString("上传", "AccResultListImportPlugin_7", "swc-hsas-formplugin"),
                       ResManager.loadKDString("文件上传成功", "AccResultListImportPlugin_10", "swc-hsas-formplugin"));
               // validateResult has not been marked failed on this path, so the validation passes.
               evt.setValidateResults(validateResult);
           } else {
               validateResult.failed();
               source.getView().showMessage(ImportConstants.PARSED_INVALID_DATA.loadKDString(),
                       ImportConstants.LOGGING_DATA.loadKDString(), MessageTypes.Default);
               LogServiceHelper.addLog(getView(),
                       ResManager.loadKDString("上传", "AccResultListImportPlugin_7", "swc-hsas-formplugin"),
                       ResManager.loadKDString("上传失败，未解析到有效数据", "AccResultListImportPlugin_9", "swc-hsas-formplugin"));
               evt.setValidateResults(validateResult);
           }
       }
       
       /**
        * For the "new" type, import, progress and errors are left to AccResultImportNewPlugin, and
        * afterImport reads the counts from the progress handler. Otherwise all data precision
        * records are loaded once, every row is validated, and the results are written only if no
        * row failed.
        */
       @Override
       public void dataImport(DataImportEvent evt) {
           AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
           String importType = (String) source.getView().getModel().getValue("importtype");
           List<Map<Integer, String>> dataRow = evt.getDataRow();
           ProgressHandler processHandler = evt.getProcessHandler();
           if (IMPORTTYPE_NEW.equals(importType)) {
               AccResultImportNewPlugin importNewPlugin = new AccResultImportNewPlugin();
               importNewPlugin.dataImport(dataRow, processHandler);
               return;
           }
           SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
           // An empty filter array selects every hsbs_dataprecision record; the id-to-scale map is
           // used later by getDecimalScale.
           DynamicObject[] allDataPrecisionArray = helper.query("id,scale", new QFilter[0]);
           Map<Long, Integer> scaleMap = new HashMap<Long, Integer>(allDataPrecisionArray.length);
           for (DynamicObject precisionObj : allDataPrecisionArray) {
        	   scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
           }
           List<DynamicObject> dataList = new ArrayList<DynamicObject>(10);
           // The checks stop at the first bad row, so either every row is written or none is. On
           // failure dataList may already hold modified objects, but they are never saved.
           if (!checkImportData(dataRow, processHandler, scaleMap, dataList)) {
               importStatus = false;
               // The full row count is kept even on failure, because afterImport then reports
               // every row as failed.
               importTotalCount = dataRow.size();
               return;
           }
           // Only reached when every row passed all three checks.
           batchWriteImportData(dataList);
           importStatus = true;
           importTotalCount = dataRow.size();
       }
       
       /**
        * Writes the import log record. For "new" the totals come from the progress handler. For
        * other types the result is all or nothing: with 20 rows, success logs 20 total and 0
        * failed, while a single bad row logs 20 total and 20 failed.
        */
       @Override
       public void afterImport(DataImportEvent evt) {
           ProgressHandler processHandler = evt.getProcessHandler();
           String srcFile = evt.getFilePath();
           AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
           String importType = (String) source.getView().getModel().getValue("importtype");
           if (IMPORTTYPE_NEW.equals(importType)) {
               writeImportLog(processHandler.getTotal(), processHandler.getFailedRow(),
                       getImportData(processHandler.getErrorLogFile(), processHandler.getFailedRow(),
                               processHandler.getTotal(), srcFile));
               return;
           }
           if (importStatus) {
               writeImportLog(importTotalCount, 0, getImportData(processHandler.getErrorLogFile(), 0,
                       importTotalCount, srcFile));
           } else {
               writeImportLog(importTotalCount, importTotalCount, getImportData(processHandler.getErrorLogFile(),
                       importTotalCount, importTotalCount, srcFile));
           }
       }
       
       /**
        * Only the view import result operation is handled here, by opening the list of this user's
        * import logs before the operation continues.
        */
       @Override
       public void beforeDoOperation(BeforeDoOperationEventArgs args) {
           super.beforeDoOperation(args);
           FormOperate operate = (FormOperate) args.getSource();
           String operateKey = operate.getOperateKey();
           if (SWCStringUtils.equals(operateKey, VIEW_IMPORT_RESULT)) {
               accResultImportDetails();
           }
       }
       
       /**
        * 获取前台导入结果
        *
        * @param failPath 失败路径
        * @param failed 失败行数
        * @param total 总计
        * @return
        */
       private String getImportData(String failPath, int failed, int total, String srcFile) {
           // Builds {"complete":true,"info":{srcFile:{...}}}. The inner object is keyed by the
           // source file path, holds the error file path and the failed count, and sets both
           // lastRowIndex and total to the total, rowIndex to 0, and delRows and logCache to
           // empty.
           JSONObject dataObj = new JSONObject();
           dataObj.put("delRows", new ArrayList<String>(1));
           dataObj.put("errFile", failPath);
           dataObj.put("failed", failed);
           dataObj.put("lastRowIndex", total);
           dataObj.put("logCache", new HashMap<String, String>(1));
           dataObj.put("rowIndex", 0);
           dataObj.put("srcFile", srcFile);
           dataObj.put("total", total);
           JSONObject pathObj = new JSONObject();
           pathObj.put(srcFile, dataObj);
           JSONObject retObj = new JSONObject();
           retObj.put("complete", Boolean.TRUE);
           retObj.put("info", pathObj);
           return retObj.toJSONString();
       }
       
       /**
        * 查看累加结果引入详情
        */
       private void accResultImportDetails() {
           // Opens the import log list in a new main tab, showing only records whose bill number
           // starts with the accumulation result prefix and that the current user created, newest
           // first.
           ListShowParameter importDetailsShowParameter = new ListShowParameter();
           importDetailsShowParameter.setFormId("bos_list");
           importDetailsShowParameter.setBillFormId("bos_importlog");
           importDetailsShowParameter.setCaption(
        		  ResManager.loadKDString("累加结果引入结果", "AccResultListImportPlugin_21", "swc-hsas-formplugin"));
           importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
           // The literal pattern must keep matching IMPORT_BILLNO_PREFIX as used in
           // writeImportLog, or this list would no longer find those records.
           QFilter filter = new QFilter("billno", "like", "IMPORT_ACCRESULT_%");
           filter.and("creator", "=", RequestContext.get().getCurrUserId());
           ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), "createtime desc");
           importDetailsShowParameter.setListFilterParameter(filterParameter);
           getView().showForm(importDetailsShowParameter);
       }
       
       /**
        * 创建引入日志
        *
        * @param total
        * @param fail
        * @param dataStr
        */
       private void writeImportLog(int total, int fail, String dataStr) {
           // The bill number is the prefix plus this page id, so imports from the same page share
           // one bill number. The log record is created first, and its key is then used to attach
           // the counts and the JSON from getImportData.
           String billNo = IMPORT_BILLNO_PREFIX + getView().getPageId();
           String name = ResManager.loadKDString("累加结果批量引入详情", "AccResultListImportPlugin_20", "swc-hsas-formplugin");
           Object pkId = ImportLogHelper.create(billNo, name);
           ImportLogHelper.logAll(pkId, dataStr, total, fail);
       }

       /**
        * 批量写入导入的数据
        * 
        * @param dataList 待写入的累加结果数据
        */
       private void batchWriteImportData(List<DynamicObject> dataList) {
           // A null or empty list returns without creating the helper.
           if (dataList == null || dataList.size() == 0) {
               return;
           }
           AccResultDetailHelper helper = new AccResultDetailHelper();
           if (dataList != null && dataList.size() > 0) {
               helper.batchWriteData(dataList);
           }
       }
       
       /**
        * Tests whether the row's five dimensions (cells 10 to 14) and salary file number (cell 1)
        * equal those of the result. If they do, it adjusts the result in place and returns true.
        * The running value is kept in cacheResultMap by result id, so rows hitting the same result
        * add up: stored 100, a row with +5, then a row with -2, leaves resultvalue 103 and two new
        * adjustentry rows.
        */
       private boolean checkAccResultExist(Map<Integer, String> dataMap, DynamicObject accResultObj,
               Map<Long, BigDecimal> cacheResultMap) {
           String dimension1 = dataMap.get(10);
           String dimension2 = dataMap.get(11);
           String dimension3 = dataMap.get(12);
           String dimension4 = dataMap.get(13);
           String dimension5 = dataMap.get(14);
           String salaryfileNumber = dataMap.get(SALARYFILENUMBER_INDEX);
           String dataDimension1 = accResultObj.getString("dimension1");
           String dataDimension2 = accResultObj.getString("dimension2");
           String dataDimension3 = accResultObj.getString("dimension3");
           String dataDimension4 = accResultObj.getString("dimension4");
           String dataDimension5 = accResultObj.getString("dimension5");
           String dataSalaryfileNumber = accResultObj.getString("salaryfile.number");
           if (SWCStringUtils.equals(dimension1, dataDimension1) && SWCStringUtils.equals(dimension2, dataDimension2)
                   && SWCStringUtils.equals(dimension3, dataDimension3)
                   && SWCStringUtils.equals(dimension4, dataDimension4)
                   && SWCStringUtils.equals(dimension5, dataDimension5)
                   && SWCStringUtils.equals(salaryfileNumber, dataSalaryfileNumber)) {
               DynamicObjectCollection entryColl = accResultObj.getDynamicObjectCollection("adjustentry");
               // The new adjustment entry is created with the collection's own element type, so it
               // has the fields that are set below.
               DynamicObject newObj = new DynamicObject(entryColl.getDynamicObjectType());
               accResultObj.set("isadjust", "1");
               long accResultId = accResultObj.getLong("id");
               BigDecimal resultValue = cacheResultMap.get(accResultId);
               // The starting value comes from an earlier row's running total, then the stored
               // resultvalue, and finally zero when both are null.
               if (resultValue == null) {
            	   resultValue = accResultObj.getBigDecimal("resultvalue");
               }
               if (resultValue == null) {
            	   resultValue = BigDecimal.ZERO;
               }
               String adjustValStr = dataMap.get(15);
               // dataTypeCheck has already checked that cell 15 parses as a BigDecimal, so this
               // constructor does not throw on the normal path.
               BigDecimal adjustVal = new BigDecimal(adjustValStr);
               resultValue = resultValue.add(adjustVal);
               accResultObj.set("resultvalue", resultValue);
               // Cache the new total so the next row matching this result starts from it rather
               // than from the stored value.
               cacheResultMap.put(accResultId, resultValue);
               // The entry records the signed amount from cell 15, the reason from cell 16, the
               // current time and the current user id.
               newObj.set("adjustamount", adjustVal);
               newObj.set("adjustdescript", dataMap.get(16));
               newObj.set("adjusttime", new Date());
               newObj.set("adjustperson", RequestContext.get().getCurrUserId());
               entryColl.add(newObj);
               return true;
           }
           return false;
       }

       /**
        * 校验导入数据
        * 
        * @return 是否校验通过
        */
       private boolean checkImportData(List<Map<Integer, String>> dataRow, ProgressHandler processHandler,
    		   Map<Long, Integer> scaleMap, List<DynamicObject> dataList) {
           // 空数据校验
           if (!nullDataCheck(dataRow, processHandler)) {
               // Each check reports only the first bad row it meets and then ends the whole
               // validation.
               return false;
           }
           // 数据类型校验
           if (!dataTypeCheck(dataRow, processHandler)) {
               return false;
           }
           // This stage must run last: it parses the instance number as an integer and queries by
           // required keys, which the two earlier checks guarantee are present and well formed.
           if (!checkDBExistAndCurrencyPrecission(dataRow, processHandler, scaleMap, dataList)) {
               return false;
           }
           // On success every row is reported as succeeded with none failed.
           processHandler.updateProgress(dataRow.size(), 0);
           return true;
       }
       
       /**
        * 获取小数位数
        * 
        * @param value
        * @return
        */
       private int getAccurencyLength(String value) {
           // Counts the characters after the one dot: "12.345" gives 3. A string without exactly
           // two parts gives 0, so "12", "12." (split drops the trailing empty part) and "1e-3"
           // all count as 0 decimals.
           String[] parts = value.split("\\.");
           if (parts.length != 2) {
               return 0;
           }
           return parts[1].length();
       }
       
       /**
        * Collects the distinct accumulator, employee and salary file numbers of all rows, then
        * loads each group and its permitted ids with one service call, so each row needs only map
        * lookups. Per row it then builds a filter on instance number, employee, optional salary
        * file and accumulator, queries the results, matches dimensions, applies the adjustment and
        * checks precision. The first failure records a row error, marks all rows failed and
        * returns false.
        */
       private boolean checkDBExistAndCurrencyPrecission(List<Map<Integer, String>> dataRow,
    		   ProgressHandler processHandler, Map<Long, Integer> scaleMap, List<DynamicObject> dataList) {
           AccResultPermService permService = new AccResultPermService();
           Set<String> accNumberSet = dataRow.stream().map(obj -> obj.get(ACCNUMBER_INDEX)).collect(Collectors.toSet());
           Map<String, DynamicObject> existAccDataMap = permService.getAccDataMap(accNumberSet);
           Set<Long> hasPermsAccIdSet = permService.getHasPermsAccDataSet(existAccDataMap);
           
           Set<String> empNumberSet = dataRow.stream().map(obj -> obj.get(EMPNUMBER_INDEX)).collect(Collectors.toSet());
           Map<String, DynamicObject> personMap = permService.getEmployeeDataMap(empNumberSet);
           Set<Long> hasPermsEmployeeIdSet = permService.getHasPermsEmployeeDataSet(personMap);
           
           // A row with a blank salary file cell still adds its value to this set; such rows skip
           // the salary file lookup below.
           Set<String> fileNumberSet =
                   dataRow.stream().map(obj -> obj.get(SALARYFILENUMBER_INDEX)).collect(Collectors.toSet());
           Map<String, DynamicObject> fileMap = permService.getSalaryFileData(fileNumberSet);
           Set<Long> hasPermsSalaryFileIdSet = permService.getHasPermsSalaryFileDataSet(fileMap);

          AccResultDetailHelper helper = new AccResultDetailHelper();
          int size = dataRow.size();
          // Both maps span every row, so a result matched by several rows is always the same
          // object carrying the earlier adjustments.
          Map<Long, BigDecimal> cacheResultMap = new HashMap<Long, BigDecimal>(size);
          Map<Long, DynamicObject> loadedResultMap = new HashMap<Long, DynamicObject>(size);
          for (int index = 0; index < size; index++) {
              Map<Integer, String> dataMap = dataRow.get(index);
              String employeePersonNumber = dataMap.get(EMPNUMBER_INDEX);
              String salaryfileNumber = dataMap.get(SALARYFILENUMBER_INDEX);
              String accNumber = dataMap.get(ACCNUMBER_INDEX);
              String instanceNum = dataMap.get(INSTANCE_INDEX);
              // Safe to parse here because dataTypeCheck has already rejected instance numbers
              // that are not integers.
              QFilter dataFilter = new QFilter("instancenum", "=", Integer.valueOf(instanceNum));
              DynamicObject personObj = personMap.get(employeePersonNumber);
              if (personObj == null) {
                  String msg = String.format(ResManager.loadKDString(
                	  "第%s行数据，不存在该计薪人员，请重新检查后再引入数据。",
                      "AccResultListImportPlugin_27", "swc-hsas-formplugin"), index + 1);
                  processHandler.putRowError(index, msg);
                  processHandler.updateProgress(0, size);
                  return false;
              }
              // The person must both exist and be among the employees the permission service
              // allows for the current user; each case has its own message.
              if (!hasPermsEmployeeIdSet.contains(personObj.getLong("id"))) {
                  String msg = String.format(ResManager.loadKDString(
                	  "第%s行数据，该计薪人员不在用户权限内，请检查权限后再引入数据。",
                      "AccResultListImportPlugin_28", "swc-hsas-formplugin"), index + 1);
                  processHandler.putRowError(index, msg);
                  processHandler.updateProgress(0, size);
                  return false;
              }
              dataFilter.and("employee", "=", personObj.getLong("id"));
              // Without a salary file number the query is not limited by salary file, but
              // checkAccResultExist still compares cell 1 with each result's salaryfile.number.
              if (SWCStringUtils.isNotEmpty(salaryfileNumber)) {
                  DynamicObject salaryFileObj = fileMap.get(salaryfileNumber);
                  if (salaryFileObj == null) {
                      String msg = String.format(ResManager.loadKDString(
                    	  "第%s行数据，不存在该薪资档案，请重新检查后再引入数据。",
                          "AccResultListImportPlugin_29", "swc-hsas-formplugin"), index + 1);
                      processHandler.putRowError(index, msg);
                      processHandler.updateProgress(0, size);
                      return false;
                  }
                  if (!hasPermsSalaryFileIdSet.contains(salaryFileObj.getLong("id"))) {
                      String msg = String.format(ResManager.loadKDString(
                    	  "第%s行数据，该薪资档案不在用户权限内，请检查权限后再引入数据。",
                          "AccResultListImportPlugin_30", "swc-hsas-formplugin"), index + 1);
                      processHandler.putRowError(index, msg);
                      processHandler.updateProgress(0, size);
                      return false;
                  }
                  dataFilter.and("salaryfile", "=", salaryFileObj.getLong("id"));
              }
              DynamicObject accObj = existAccDataMap.get(accNumber);
              if (accObj == null) {
                  String msg = String.format(ResManager.loadKDString("第%s行数据，不存在该累加器，请重新检查后再引入数据。",
                      "AccResultListImportPlugin_31", "swc-hsas-formplugin"), index + 1);
                  processHandler.putRowError(index, msg);
                  processHandler.updateProgress(0, size);
                  return false;
              }
              if (!hasPermsAccIdSet.contains(accObj.getLong("id"))) {
                  String msg = String.format(ResManager.loadKDString(
                	  "第%s行数据，该累加器不在用户权限内，请检查权限后再引入数据。",
                      "AccResultListImportPlugin_32", "swc-hsas-formplugin"), index + 1);
                  processHandler.putRowError(index, msg);
                  processHandler.updateProgress(0, size);
                  return false;
              }
              dataFilter.and("acc", "=", accObj.getLong("id"));
              // The query returns every result with this instance number, employee and
              // accumulator; the dimensions are compared in memory afterwards.
              DynamicObject[] accResultArray = helper.getAccResultInfo(dataFilter);
              if (accResultArray == null || accResultArray.length == 0) {
                  String failMsg = String.format(ResManager
                          .loadKDString("第%s行数据，与累加结果表关键字不匹配，请重新检查再引入数据。",
                                  "AccResultListImportPlugin_11", "swc-hsas-formplugin"),
                          index + 1);
                  processHandler.putRowError(index, failMsg);
                  processHandler.updateProgress(0, size);
                  return false;
              }
              // Read-only pre-check: if no candidate matches the dimensions and salary file, the
              // row fails before any result is modified.
              if (!checkAccResultExist(dataMap, accResultArray)) {
                  String failMsg = String.format(ResManager
                          .loadKDString("第%s行数据，与累加结果表关键字不匹配，请重新检查再引入数据。",
                                  "AccResultListImportPlugin_11", "swc-hsas-formplugin"),
                          index + 1);
                  processHandler.putRowError(index, failMsg);
                  processHandler.updateProgress(0, size);
                  return false;
              }
              List<DynamicObject> rowDataList = new ArrayList<DynamicObject>(accResultArray.length);
              for (DynamicObject dataObj : accResultArray) {
                  // An instance already adjusted by an earlier row is reused instead of the
                  // freshly queried copy, so its resultvalue and adjustentry keep the earlier
                  // edits.
                  DynamicObject resultObj = loadedResultMap.getOrDefault(dataObj.getLong("id"), dataObj);
                  if (checkAccResultExist(dataMap, resultObj, cacheResultMap)) {
                      rowDataList.add(resultObj);
                      // put returns null only the first time an id is stored, so each result is
                      // added to dataList once however many rows touch it.
                      if (loadedResultMap.put(resultObj.getLong("id"), resultObj) == null) {
                          dataList.add(resultObj);
                      }
                  }
              }
              
              String adjustValStr = dataMap.get(15);
              // The number of digits after the point is compared with the currency precision, or
              // else the data precision, of each result this row matched. Example: "12.345" has 3
              // decimals and fails against a scale of 2.
              int accurencyLen = getAccurencyLength(adjustValStr);
              // 校验精度
              for (DynamicObject dataObj : rowDataList) {
                  // The precision is checked against every result this row matched; any one with a
                  // smaller scale fails the row, although that result has already been adjusted in
                  // memory.
                  DynamicObject queryAccObj = dataObj.getDynamicObject("acc");
                  DynamicObject queryCurrencyObj = dataObj.getDynamicObject("currency");
                  int scale = getDecimalScale(queryCurrencyObj, queryAccObj, scaleMap);
                  if (accurencyLen > scale) {
                      processHandler.updateProgress(0, size);
                      String failMsg = String.format(
                              ResManager.loadKDString("第%s行数据，调整值引入数据的数据精度超过累加结果的数据精度，请重新检查再引入数据",
                                      "AccResultListImportPlugin_22", "swc-hsas-formplugin"),
                              index + 1);
                      processHandler.putRowError(index, failMsg);
                      return false;
                  }
              }
          }
          return true;
       }

       /**
        * 获取精度
        * 
        * @param currencyObj
        * @param accObj
        * @param scaleMap
        * @return
        */
       private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj, Map<Long, Integer> scaleMap) {
           // The currency's amtprecision takes priority. Otherwise the scale of the accumulator's
           // data precision is looked up in scaleMap. The value is 2 when the id is not in the map
           // or when neither currency nor data precision is set.
           if (!SWCObjectUtils.isEmpty(currencyObj)) {
               int amtprecision = currencyObj.getInt("amtprecision");
               return amtprecision;
           } else if (!SWCObjectUtils.isEmpty(accObj)) {
               DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
               if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                   int scale = 2;
                   long dataPrecisionId = dataPrecisionObj.getLong("id");
                   if (scaleMap.get(dataPrecisionId) != null) {
                       scale = scaleMap.get(dataPrecisionId);
                   }
                   return scale;
               }
               
           }
           return 2;
       }

	/**
	 * 校验累加结果是否存在
	 * @param dataMap     导入的行数据
	 * @param accResultArray 累加结果对象
	 * @return
	 */
	private boolean checkAccResultExist(Map<Integer, String> dataMap, DynamicObject[] accResultArray) {
		// Same key comparison as the three-argument version, but read-only: it returns true as
		// soon as any result in the array matches and changes nothing.
		String dimension1 = dataMap.get(10);
		String dimension2 = dataMap.get(11);
		String dimension3 = dataMap.get(12);
		String dimension4 = dataMap.get(13);
		String dimension5 = dataMap.get(14);
		String salaryfileNumber = dataMap.get(SALARYFILENUMBER_INDEX);
		for (DynamicObject dataObj : accResultArray) {
			String dataDimension1 = dataObj.getString("dimension1");
			String dataDimension2 = dataObj.getString("dimension2");
			String dataDimension3 = dataObj.getString("dimension3");
			String dataDimension4 = dataObj.getString("dimension4");
			String dataDimension5 = dataObj.getString("dimension5");
			String dataSalaryfileNumber = dataObj.getString("salaryfile.number");
			if (SWCStringUtils.equals(dimension1, dataDimension1) && SWCStringUtils.equals(dimension2, dataDimension2)
					&& SWCStringUtils.equals(dimension3, dataDimension3)
					&& SWCStringUtils.equals(dimension4, dataDimension4)
					&& SWCStringUtils.equals(dimension5, dataDimension5)
					&& SWCStringUtils.equals(salaryfileNumber, dataSalaryfileNumber)) {
				return true;
			}
		}
		return false;
	}

       /**
        * 数据类型校验
        * 
        * @param dataRow 导入行数据
        * @param processHandler 引入处理Handler
        * @return 是否数据类型校验通过
        */
       public boolean dataTypeCheck(List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
           // Requires the instance number (cell 5) to parse as an Integer and the adjustment value
           // (cell 15) to parse as a BigDecimal. So "1.5" or a value beyond the int range fails as
           // an instance number, and "abc" fails as an adjustment.
           int size = dataRow.size();
           for (int i = 0; i < size; i++) {
               Map<Integer, String> dataMap = dataRow.get(i);
               String instanceNum = dataMap.get(INSTANCE_INDEX);
               try {
                   // Catching Exception also covers a null cell, which nullDataCheck has already
                   // excluded when called first.
                   Integer.valueOf(instanceNum);
               } catch (Exception e) {
                   // Progress is reported as 0 succeeded and all rows failed before the row error
                   // is stored, the same pattern as in the other checks.
                   processHandler.updateProgress(0, size);
                   String msg = String
                           .format(ResManager.loadKDString("第%s行数据，累加实例号的数据类型与设置的不匹配，请重新检查再引入数据",
                           "AccResultListImportPlugin_12", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
               String accAmount = dataMap.get(15);
               try {
                   new BigDecimal(accAmount);
               } catch (Exception e) {
                   processHandler.updateProgress(0, size);
                   String msg = String
                           .format(ResManager.loadKDString("第%s行数据，调整值的数据类型与设置的不匹配，请重新检查再引入数据",
                           "AccResultListImportPlugin_13", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
           }
           return true;
       }
       
       /**
        * 空数据校验
        * 
        * @param dataRow 导入行数据
        * @param processHandler 引入处理Handler
        * @return 是否空数据校验通过
        */
       public boolean nullDataCheck(List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
           // Requires the employee number (cell 0), accumulator number (cell 3), instance number
           // (cell 5), adjustment value (cell 15) and adjustment reason (cell 16). The salary file
           // and dimension cells may be blank. Within a row the cells are checked in this order,
           // which decides which message the user sees.
           int size = dataRow.size();
           for (int i = 0; i < size; i++) {
               Map<Integer, String> dataMap = dataRow.get(i);
               String employeePersonNumber = dataMap.get(EMPNUMBER_INDEX);
               if (SWCStringUtils.isEmpty(employeePersonNumber)) {
                   processHandler.updateProgress(0, size);
                   String msg = String.format(ResManager.loadKDString("第%s行数据，必填字段工号未填写，请重新检查再引入数据",
                           "AccResultListImportPlugin_14", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
               String accNumber = dataMap.get(ACCNUMBER_INDEX);
               if (SWCStringUtils.isEmpty(accNumber)) {
                   processHandler.updateProgress(0, size);
                   String msg = String
                           .format(ResManager.loadKDString("第%s行数据，必填字段累加器编码未填写，请重新检查再引入数据",
                           "AccResultListImportPlugin_15", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
               String instanceNum = dataMap.get(INSTANCE_INDEX);
               if (SWCStringUtils.isEmpty(instanceNum)) {
                   processHandler.updateProgress(0, size);
                   String msg = String
                           .format(ResManager.loadKDString("第%s行数据，必填字段累加实例号未填写，请重新检查再引入数据",
                           "AccResultListImportPlugin_16", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
               String accAmount = dataMap.get(15);
               if (SWCStringUtils.isEmpty(accAmount)) {
                   processHandler.updateProgress(0, size);
                   String msg = String.format(ResManager.loadKDString("第%s行数据，必填字段调整值未填写，请重新检查再引入数据",
                           "AccResultListImportPlugin_17", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
               String accReason = dataMap.get(16);
               if (SWCStringUtils.isEmpty(accReason)) {
                   processHandler.updateProgress(0, size);
                   String msg = String.format(ResManager.loadKDString("第%s行数据，必填字段调整原因未填写，请重新检查再引入数据",
                           "AccResultListImportPlugin_18", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
               // Up to 128 characters is accepted and 129 fails; String.length counts UTF-16 code
               // units.
               if (accReason.length() > 128) {
                   processHandler.updateProgress(0, size);
                   String msg = String
                           .format(ResManager.loadKDString("第%s行数据，调整原因引入数据的最大长度只支持128个字符，请重新检查再引入数据。",
                           "AccResultListImportPlugin_19", "swc-hsas-formplugin"), i + 1);
                   processHandler.putRowError(i, msg);
                   return false;
               }
           }
           return true;
       }
       
       @Override
       public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
           // Refreshes the list after any child form closes, so results written by an import show
           // up.
           super.closedCallBack(closedCallBackEvent);
           getView().updateView();
       }
       
       @Override
       public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
           // Reads the entry column layout of this view; for the "new" type the ignored columns
           // are removed, which matches the header onValidateTemplate expects for that type.
           EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
           AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
           String importType = (String) importPlugin.getView().getModel().getValue("importtype");
           if (IMPORTTYPE_NEW.equals(importType)) {
               wrapper.setContainers(filterContainers(wrapper.getContainers()));
           }
           evt.setEntryColumnWrapper(wrapper);
       }
       
       /**
        * 过滤Containers
        *
        * @param containers
        * @return
        */
       private List<EntryColumnContainer> filterContainers(List<EntryColumnContainer> containers) {
           // A null list is returned unchanged; only top-level containers are compared by key, so
           // nested entries stay as they are.
           if (containers == null) {
               return containers;
           }
           List<EntryColumnContainer> list = new ArrayList<EntryColumnContainer>(containers.size());
           Set<String> ignoreSet = new HashSet<String>(IGNORECOLUMN_KEY_LIST.size());
           for (String ignoreStr : IGNORECOLUMN_KEY_LIST) {
               ignoreSet.add(ignoreStr);
           }
           for (EntryColumnContainer entry : containers) {
               if (ignoreSet.contains(entry.getKey())) {
                   continue;
               }
               list.add(entry);
           }
           return list;
       }
       
       @Override
       public void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
           // For the "new" type the event gets an empty collection in place of its data; for other
           // types the event is not changed.
           AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
           String importType = (String) importPlugin.getView().getModel().getValue("importtype");
           if (IMPORTTYPE_NEW.equals(importType)) {
               evt.setDynamicObjectCollection(new DynamicObjectCollection());
           }
           
       }
       
       @Override
       public void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
           // Only the "new" template is restyled: its sheet is found by the entry's display name,
           // the warning row is rewritten, and required markers in the header row are changed.
           AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
           String importType = (String) importPlugin.getView().getModel().getValue("importtype");
           if (IMPORTTYPE_NEW.equals(importType)) {
               EntityType entityType = ((EntityType) getModel().getDataEntityType().getAllEntities().get("entryentity"));
               SXSSFWorkbook wb = evt.getWb();
               SXSSFSheet sheet = wb.getSheet(entityType.getDisplayName().getLocaleValue());
               setWarningRow(wb, sheet);
               
               // Row index 3 is zero-based, so this is the fourth row of the sheet.
               SXSSFRow titleRow = sheet.getRow(3);
               // Cell 5 loses its first character, the required marker, and gets another font
               // color, while cells 6 and 9 gain a "*" prefix; the indexes refer to the "new"
               // layout without the ignored columns.
               setNoMustCellTitle(titleRow, 5, wb);
               setMustCellTitle(titleRow, 6, wb);
               setMustCellTitle(titleRow, 9, wb);
           }
       }
       
       @Override
       public void getTemplateFileName(OnGetImportConfigEvent evt) {
           // For the "new" type a separate config with its own dated name prefix is set; for other
           // types the event is left untouched.
           AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
           String importType = (String) importPlugin.getView().getModel().getValue("importtype");
           if (IMPORTTYPE_NEW.equals(importType)) {
               ImportConfig config = new ImportConfig();
               config.setTemplateFileName("");
               LocalDate now = LocalDate.now();
               String templateNamePrefix = ResManager.loadKDString("数据模板_累加结果新增数据模板_", "AccResultListImportPlugin_26",
                       "swc-hsas-formplugin");
               config.setTemplateFileName(templateNamePrefix + String.format("%02d", now.getMonthValue())
                       + String.format("%02d", now.getDayOfMonth()));
               evt.setImportConfig(config);
           }
       }
       
       private void setMustCellTitle(SXSSFRow titleRow, int cellIndex, SXSSFWorkbook wb) {
           // Prefixes the title with "*" and sets a new font with color index 10 on the cell's
           // current style; in POI a cell style is a workbook object, so any other cell sharing
           // that style gets the font too.
           SXSSFCell cell = titleRow.getCell(cellIndex);
           String value = cell.getStringCellValue();
           value = "*" + value;
           cell.setCellValue(value);
           CellStyle style = cell.getCellStyle();
           Font requriedFont = wb.createFont();
           requriedFont.setColor((short) 10);
           style.setFont(requriedFont);
       }
       
       private void setNoMustCellTitle(SXSSFRow titleRow, int cellIndex, SXSSFWorkbook wb) {
           // Drops the first character of the title without checking what it is; an empty title
           // makes substring throw. The font is set on the cell's existing style, as in
           // setMustCellTitle.
           SXSSFCell cell = titleRow.getCell(cellIndex);
           String value = cell.getStringCellValue();
           value = value.substring(1, value.length());
           cell.setCellValue(value);
           CellStyle style = cell.getCellStyle();
           Font font = wb.createFont();
           font.setColor((short) 32767);
           style.setFont(font);
       }
       
       /**
        * 设置提示行内容和样式
        *
        * @param wb
        * @param sheet
        */
       private void setWarningRow(SXSSFWorkbook wb, SXSSFSheet sheet) {
           // Writes the five-line warning into cell 0 of row 1 with a new style, so no other
           // cell's style changes; the font is created and attached before its color is set, and
           // the style still picks up the color because it holds that same font object.
           SXSSFRow warningRow = sheet.getRow(1);
           SXSSFCell warningCell = warningRow.getCell(0);
           StringBuilder templateWarningInfo = new StringBuilder();
           templateWarningInfo.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求",
                   "AccResultListImportPlugin_4", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段",
                   "AccResultListImportPlugin_5", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）",
                   "AccResultListImportPlugin_6", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("3、档案编号不为空时，必填  ",
                           "AccResultListImportPlugin_23", "swc-hsas-formplugin")).append('\n');
           templateWarningInfo.append(ResManager.loadKDString("4、累加结果值数据小数位数将按累加器的币别精度或数据精度进行处理 ",
                   "AccResultListImportPlugin_25", "swc-hsas-formplugin"));
           warningCell.setCellValue(templateWarningInfo.toString());
           CellStyle warningStyle = wb.createCellStyle();
           warningCell.setCellStyle(warningStyle);
           Font font = wb.createFont();
           warningStyle.setFont(font);
           font.setColor((short) 10);
       }
       
       /**
        * 获取列
        *
        * @param entryView
        * @return 表格列信息
        */
       public List<Map<String, Object>> geEntryColumns(IFormView entryView) {
           // Asks the helper to load the control metadata of the given view, then pulls the
           // "entryentity" columns out of the "metas" entry of the returned map.
           Map<String, Object> map = SWCExportEntryHelper.invokeLoadCustomControlMetas(entryView);
           return SWCExportEntryHelper.getEntryColumnsFromMeta((Map<String, Object>) map.get("metas"),
                   "entryentity");
       }
       
       /**
        * 获取表体列信息
        *
        * @param columns
        * @return
        */
       public List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns,
               Set<String> ignoreSet) {
           // removeIgnoreColumn is given the container list from the wrapper and its result is not
           // used; this method returns that same list.
           EntryColumnWrapper wrapper = SWCExportEntryHelper.convertToEntryColumnInfo(columns);
           List<EntryColumnContainer> containers = wrapper.getContainers();
           SWCExportEntryHelper.removeIgnoreColumn(containers, ignoreSet);
           return containers;
       }
       
       /**
        * 获取表体表头数据
        *
        * @param containers
        * @param headHeight
        * @param model
        * @return
        */
       public List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight,
               IDataModel model) {
           // Builds the expected header. Column indexes follow the iteration order of the captions
           // map, and the head array has headHeight rows and one column per caption, filled from
           // (0,0). With 3 fields and a head height of 2 the result is three maps: field keys,
           // header row 0 and header row 1.
           Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
           Map<Integer, String> entryColId = getEntryFiledId(captions);
           String[][] headArray = new String[headHeight][captions.size()];
           SWCExportEntryHelper.fillSheetHeadArray(containers, headArray, 0, 0);
           List<Map<Integer, String>> headList = getEntryHeadStructs(headArray);
           List<Map<Integer, String>> dataHeadSource = Lists.newArrayListWithCapacity(headHeight + 1);
           dataHeadSource.add(entryColId);
           dataHeadSource.addAll(headList);
           return dataHeadSource;
       }
       
       /**
        * 获取表体信息中的字段ID和集合
        *
        * @param captions
        * @return
        */
       public Map<Integer, String> getEntryFiledId(Map<String, KeyValue> captions) {
           // Indexes start at 0 and follow the captions map's key order, which must match the
           // order used to fill the head array.
           Map<Integer, String> result = new HashMap<Integer, String>(16);
           int i = 0;
           for (String key : captions.keySet()) {
               result.put(i, key);
               i += 1;
           }
           return result;
       }
       
       /**
        * 二维数组转化为按列序号存放的Map列表
        *
        * @param strArray
        * @return
        */
       public List<Map<Integer, String>> getEntryHeadStructs(String[][] strArray) {
           // Turns each array row into a map from column index to text, leaving out null cells, so
           // a row's map size equals its filled cell count; chekMapEqual compares those sizes.
           List<Map<Integer, String>> resultList = new ArrayList<Map<Integer, String>>(strArray.length);
           for (int i = 0; i < strArray.length; i++) {
               Map<Integer, String> map = new HashMap<Integer, String>(strArray[i].length);
               for (int j = 0; j < strArray[i].length; j++) {
                   if (null != strArray[i][j]) {
                       map.put(j, strArray[i][j]);
                   }
               }
               resultList.add(map);
           }
           return resultList;
       }
       
       // 比较引入数组和模板文件
       public boolean isEqualCollection(List<Map<Integer, String>> beCompareList,
               List<Map<Integer, String>> compareList) {
           // Null on either side or a different number of rows means the header does not match;
           // otherwise every pair must match in order.
           if (null == beCompareList || null == compareList) {
               return false;
           }
           if (beCompareList.size() != compareList.size()) {
               return false;
           }
           for (int i = 0; i < beCompareList.size(); i++) {
               boolean isEqual = chekMapEqual(beCompareList.get(i), compareList.get(i));
               if (!isEqual) {
                   return false;
               }
           }
           return true;
       }
       
       // 检查map相等
       public boolean chekMapEqual(Map<Integer, String> map, Map<Integer, String> beCompareMap) {
           // Maps of different size never match. Otherwise only the first map's keys are looked
           // up, and a null value and an absent key both count as an empty string.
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
       
       private List<Map<Integer, String>> copyList(List<Map<Integer, String>> dataRows) {
           // Copies each row into a new map of the same class through its no-argument constructor;
           // a row that cannot be instantiated is logged and left out of the result.
           List<Map<Integer, String>> deepCopyList = new ArrayList<Map<Integer, String>>(dataRows.size());
           for (Map<Integer, String> dataRow : dataRows) {
               try {
                   Map newInstance = dataRow.getClass().newInstance();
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
}
