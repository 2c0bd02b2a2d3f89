/*
 * Exports accumulation results (entity hsas_accresult) from a list page and opens the log of
 * earlier exports. When the detail export operation succeeds, doExport gathers the selected row
 * ids, and getQueryFilters turns them and the query controls into filters. startExport counts the
 * matching records, splits them into pages of PAGE_SIZE, opens a modal progress form and hands the
 * pages, a CountDownLatch sized to the page count and a precision-to-scale map to the helper for
 * multi-threaded export. A separate operation opens the current user's export log list, and
 * afterExportFile auto-sizes one column of matching exported workbooks.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.accresultlist.AccResultListExportHelper;
import kd.swc.hsas.business.accumulator.accresultlist.dto.AccResultListExportDto;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AccResultListExportPlugin extends AbstractListPlugin {
    protected  final static Log logger = LogFactory.getLog(AccResultListExportPlugin.class);
    private static final String EXPORT = "donothing_exportdetail";
    //查询控件
    private static final String PERSON_FIELD = "personfield";
    private static final String ACC = "queryacc";
    private static final String START_DATE = "querystartdate";
    private static final String END_DATE = "queryenddate";
    //每一页的记录数
    public static final Integer PAGE_SIZE = 100;
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    private static final String MODULE_NAME = "swc-hsas-formplugin";

    /**
     * Prefix shared with the localized "accumulation result" name when filtering export log bill
     * numbers.
     */
    private static final String EXPORT_BILLNO_PREFIX = "EXPORT-";
    private static final String VIEW_EXPORT_RESULT = "donothing_viewexport";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the view-export key triggers navigation here; the operation is not cancelled, so it
        // still runs normally.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals(operateKey, VIEW_EXPORT_RESULT)){
            accResultExportDetails();
        }
    }
    /**
     * 跳转到导出表
     */
    private void accResultExportDetails() {
        // Opens the generic list form over the export log entity in a new main tab.
        ListShowParameter importDetailsShowParameter = new ListShowParameter();
        importDetailsShowParameter.setFormId("bos_list");
        importDetailsShowParameter.setBillFormId("bos_exportlog");
        importDetailsShowParameter.setCaption(ResManager.loadKDString("累加结果引出结果", "AccResultListExportPlugin_2", MODULE_NAME, new Object[0]));
        importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //设置过滤条件
        String prefixName = ResManager.loadKDString("累加结果", "AccResultListExportPlugin_4", MODULE_NAME, new Object[0]);
        // Matches log entries whose bill number starts with the export prefix plus the localized
        // module name. The list is limited to the current user's entries and sorted newest first.
        QFilter filter = new QFilter("billno", "like", EXPORT_BILLNO_PREFIX+prefixName+"%");
        filter.and("creator","=",RequestContext.get().getCurrUserId());
        ListFilterParameter filterParameter=new ListFilterParameter(Lists.newArrayList(filter),"createtime desc");
        importDetailsShowParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(importDetailsShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Export starts only after the framework reports a successful result for the export key; a
        // null result is ignored.
        String opKey = args.getOperateKey();
            OperationResult operationResult = args.getOperationResult();
            if (operationResult == null) {
                return;
            }
            if(operationResult.isSuccess()){
                if (EXPORT.equals(opKey)) {
                    doExport();
                }
            }
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        String fileName = e.getFileName();
        // Only files whose name starts with this localized prefix are reworked; other exports from
        // the list pass through untouched.
        String preFix = ResManager.loadKDString("引出列表_累加结果_", "AccResultListExportPlugin_2", MODULE_NAME, new Object[0]);
        if(SWCStringUtils.startsWithIgnoreCase(fileName,preFix)){
            File file = e.getFile();
            // 对导出的excel重新设置列宽后写回原文件
            if (file != null) {
                // The whole workbook is read, column index 10 (the 11th column) is auto-sized on
                // the first sheet, and the result is written back over the same file. Any failure
                // is only logged, so the file as first written is kept.
                try (FileInputStream fis = new FileInputStream(file)) {
                    Workbook wb = new XSSFWorkbook(fis);
                    //获取导出的excel中的sheet对象,默认只有一个sheet
                    Sheet sheet = wb.getSheetAt(0);
                    //自适应第11列的列宽
                    sheet.autoSizeColumn(10);
                    FileOutputStream out = new FileOutputStream(file);
                    wb.write(out);
                    wb.close();
                    out.close();
                } catch (Throwable ex) {
                    logger.error(ex);
                }
            }
        }
    }

    private void doExport() {
        // A BillList bound to the current ListView is built here to read the rows the user has
        // selected on this list.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_accresult");
        ListView listView=(ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int i=0;i<size;i++){
            // Primary keys are cast to Long, so each selected row must have a Long key.
            selectRows[i] = (Long)selectedRows.get(i).getPrimaryKeyValue();
        }
        // An empty selection yields an empty array, which getQueryFilters treats as "no id
        // restriction".
        QFilter[] filters = getQueryFilters(selectRows);
        //构建excel头部数据
        AccResultListExportHelper helper = new AccResultListExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        AccResultListExportDto.Builder builder = new AccResultListExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);
        String downLoadTaskId = TaskUtil.getExportTaskID();
        // 数据精度id与小数位数的对应关系
        SWCDataServiceHelper dataPrecisionHelper =  new SWCDataServiceHelper("hsbs_dataprecision");
        DynamicObject[] allDataPrecisionArray = dataPrecisionHelper.query("id,scale", new QFilter[0]);
        Map<Long,Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
        for (DynamicObject precisionObj:allDataPrecisionArray){
            scaleMap.put(precisionObj.getLong("id"),precisionObj.getInt("scale"));
        }
        startExport(builder, downLoadTaskId, helper, scaleMap);
    }

    /**
     * The builder must already carry filters and headers; the count, page split and latch all
     * derive from those filters.
     */
    public void startExport(AccResultListExportDto.Builder builder, String downLoadTaskId, AccResultListExportHelper helper, Map<Long, Integer> scaleMap) {
        AccResultListExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();
        //满足条件的所有数据
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load","hsas_accresult",filters);
        //一共几页
        int totalPages = (int) Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        //打开进度条
        openExportProgressBar(totalElements,totalPages,countDownLatch,downLoadTaskId);
        Map<String, String> headers = dto.getHeaders();
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded into MMdd, e.g. 5 March gives "0305", which is inserted
        // into the localized file name pattern.
        String date = String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
        String fileName = String.format(ResManager.loadKDString("引出数据_累加结果系统默认模板_%s", "AccResultListExportPlugin_1", MODULE_NAME, new Object[0]), date);
        RequestContext ctx = RequestContext.get();
        // The request context is captured on this thread and passed in, so worker threads can act
        // on behalf of the same user.
        helper.mutiThreadExport(ctx,fileName,headers,totalPages,filters,countDownLatch,this.getView(),totalElements,downLoadTaskId,scaleMap);
    }

    /**
     * Shows the modal progress form and seeds the page cache entries it reads, keyed by task id so
     * that separate exports keep separate progress.
     */
    private void openExportProgressBar(int totalCount,int totalPages,CountDownLatch countDownLatch,String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId",pageId);
        para.setCustomParam("totalCount",totalCount);
        para.setCustomParam("status",0);
        para.setCustomParam("downLoadTaskId",downLoadTaskId);
        // The message keeps its %s placeholder here; totalCount is passed separately beside it.
        para.setCustomParam("exportMsg", ResManager.loadKDString("共选中%s条累加结果","AccResultListExportPlugin_3", "swc-hsas-formplugin", new Object[0]));
        para.setCaption(ResManager.loadKDString("引出进度","AccResultListExportPlugin_0", "swc-hsas-formplugin", new Object[0]));
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With no pages there is nothing to wait for, so progress is set to 100 at once.
        if(totalPages<=0){
            pageCache.put(PROGRESS+downLoadTaskId,100);
            para.setCustomParam(PROGRESS,100);
        }else{
            // The latch was just created, so getCount still equals totalPages and both progress
            // and complete start at 0.
            pageCache.put(PROGRESS+downLoadTaskId,((totalPages - countDownLatch.getCount()) / totalPages));
            pageCache.put(COMPLETE+downLoadTaskId,((totalPages - countDownLatch.getCount()) * 100L));
        }
        pageCache.saveChanges();
        // Closing the progress form calls back into this plugin under the action id
        // "openExportProgressBar".
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Returns an array of AND-ed filters built from the person, accumulator and date controls and
     * from any selected row ids.
     */
    protected QFilter[] getQueryFilters(long[] selectRows){
        List<QFilter> filterList = new ArrayList<>(10);
        String personField = (String)this.getModel().getValue(PERSON_FIELD);
        if(SWCStringUtils.isNotEmpty(personField)){
            //人员不为空时查询
            String[] personFieldArray = personField.split(";");
            QFilter personfilter = null;
            for (String searchStr:personFieldArray){
                searchStr = searchStr.trim();
                searchStr = "%"+searchStr+"%";
                if(personfilter==null){
                    personfilter = new QFilter("employee.person.number","like",searchStr);
                    personfilter.or("employee.person.name","like",searchStr);
                }else{
                    personfilter.or("employee.person.number","like",searchStr);
                    personfilter.or("employee.person.name","like",searchStr);
                }
            }
            if(personfilter != null){
                filterList.add(personfilter);
            }
        }else{
            //不选择人员直接返回
            QFilter qFilter = new QFilter("acc.id","=",0);
            filterList.add(qFilter);
            QFilter[] retFilters = new QFilter[filterList.size()];
            for (int i=0;i<filterList.size();i++){
                retFilters[i] = filterList.get(i);
            }
            return retFilters;
        }
        DynamicObjectCollection accColl = (DynamicObjectCollection) this.getModel()
                .getDataEntity().getDynamicObjectCollection(ACC);

        // Each chosen accumulator adds an OR-ed id match; entries with no base data object are
        // skipped, and if all are skipped no accumulator filter is added.
        if((accColl!=null && accColl.size() > 0)){
            QFilter qFilter = null;
            for (DynamicObject accObj :accColl){
                DynamicObject dataObj = (DynamicObject)accObj.get("fbasedataid");
                if(dataObj == null){
                    continue;
                }
                if(qFilter == null){
                    qFilter = new QFilter("acc.id","=",dataObj.get("id"));
                }else{
                    qFilter.or("acc.id","=",dataObj.get("id"));
                }
            }
            if(qFilter != null){
                filterList.add(qFilter);
            }
        }
        QFilter dateFilter1 = null;
        Date startDate = (Date)this.getModel().getValue(START_DATE);
        Date endDate = (Date)this.getModel().getValue(END_DATE);
        if(startDate != null && endDate != null){
            //两个字段都不为空
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            // Three overlap cases are OR-ed: the start date falls in the range, the end date falls
            // in the range, or the record's period spans the whole range.
            dateFilter1 = new QFilter("startdate",">=",startDate);
            dateFilter1.and("startdate","<",endDate);
            QFilter dateFilter2 = new QFilter("enddate",">=",startDate);
            dateFilter2.and("enddate","<",endDate);
            //查询包含该区间的结果
            QFilter dateFilter3 = new QFilter("startdate","<=",startDate);
            dateFilter3.and("enddate",">",endDate);

            dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
        }else if(startDate !=null && endDate == null){
            // With only a start date, any record whose period ends on or after it matches.
            dateFilter1 = new QFilter("enddate",">=",startDate);
        }else if(startDate ==null && endDate != null){
            //小于结束日期的全部返回
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            dateFilter1 = new QFilter("startdate","<",endDate);
        }
        if(dateFilter1 != null){
            filterList.add(dateFilter1);
        }

        if(selectRows!=null && selectRows.length >0){
            // Selected rows further narrow the query result; with no selection, every record that
            // meets the other filters is exported.
            QFilter selectFilter = new QFilter("id","in",selectRows);
            filterList.add(selectFilter);
        }
        QFilter[] retFilters = new QFilter[filterList.size()];
        for (int i=0;i<filterList.size();i++){
            retFilters[i] = filterList.get(i);
        }
        return retFilters;
    }

}
