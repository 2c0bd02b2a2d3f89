/*
 * Checks one slice of pay detail records for a bank offer export and returns the rows that pass,
 * ready for the export. The call method restores the caller's request context, loads the records
 * by id with every field the template, the error report and the file header need, and passes them
 * through the template checks. Failures go into a shared error list and an error id list. When the
 * separate way is "3", it also works out a padded width for each template field from the rows that
 * passed.
 */
package kd.swc.hsas.business.bankoffer.thread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferMinBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferTXTSeparateWayDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Runs as a Callable so one batch of ids can be checked on a worker thread; each instance holds
 * only its own slice of ids and the template settings passed in.
 */
public class BankOfferBatchCheckThread implements Callable<BankOfferMinBatchExportDTO> {
    private static final Log logger = LogFactory.getLog(BankOfferBatchCheckThread.class);
    private List<Long> payBatchDetailIds;
    private RequestContext requestContext;
    private List<BankOfferExportFiledDTO> exportFileDTO;
    private DynamicObject currency;
    /**
     * Precision settings keyed by id, handed to BankOfferHelper when a value is formatted.
     */
    private Map<Long,Integer> dataPrecisionMap;
    private BankOfferTXTSeparateWayDTO txtSeparateWay;
    private DynamicObject  bankOfferTpl;
    private BankOfferSelectTplDTO selectTpl;
    /**
     * Extra field keys read from each pay detail for the file header, beyond what the template
     * columns select.
     */
    private Set<String> fileTableHeadSet;
    public BankOfferBatchCheckThread(List<Long> payBatchDetailIds
    ,RequestContext requestContext,List<BankOfferExportFiledDTO> exportFileDTO
    ,DynamicObject currency,Map<Long,Integer> dataPrecisionMap,BankOfferTXTSeparateWayDTO txtSeparateWay,
    DynamicObject  bankOfferTpl,BankOfferSelectTplDTO selectTpl,Set<String> fileTableHeadSet){
        this.payBatchDetailIds = payBatchDetailIds;
        this.requestContext = requestContext;
        this.exportFileDTO = exportFileDTO;
        this.currency = currency;
        this.dataPrecisionMap = dataPrecisionMap;
        this.txtSeparateWay = txtSeparateWay;
        this.bankOfferTpl = bankOfferTpl;
        this.selectTpl = selectTpl;
        this.fileTableHeadSet = fileTableHeadSet;
    }

    @Override
    public BankOfferMinBatchExportDTO call() throws Exception {
        // The worker thread does not inherit the caller's request context, so it is set here
        // before any query runs.
        RequestContext.copyAndSet(requestContext);
        try {
            // A Set merges the template selects, error fields and header fields, so a field named
            // by more than one source is queried once; blank selects are dropped because constant
            // columns read nothing from the record.
            Set<String> filedSet = exportFileDTO.stream().filter(dto -> SWCStringUtils.isNotEmpty(dto.getFieldSelect())).map(BankOfferExportFiledDTO::getFieldSelect).collect(Collectors.toSet());
            filedSet.addAll(BankOfferHelper.getPayDetailErrorFieldList());
            filedSet.addAll(fileTableHeadSet);
            DynamicObject[] payDetailData = getPayDetailData(filedSet);
            //校验数据内容
            List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(10);
            List<Long> payDetailErrorIds = new ArrayList<>(10);
            List<Map<String, Object>> maps = checkPayDetailExportByTpl(payDetailData, payDetailErrorIds, errorDTOS);
            if("3".equals(txtSeparateWay.getSeparateWay())){
                getFiledMaxLength(maps );
            }
            // TRUE marks a slice that finished; ids that failed a check are in payDetailErrorIds,
            // and all ids of the slice are still passed along.
            BankOfferMinBatchExportDTO minBatchExportDTO = new BankOfferMinBatchExportDTO(errorDTOS,Boolean.TRUE,payBatchDetailIds,payDetailErrorIds,maps);
            return minBatchExportDTO;
        } catch (Exception e) {
            //将失败的线程保存起来，后续处理
            BankOfferMinBatchExportDTO minBatchExportDTO = new BankOfferMinBatchExportDTO(null,Boolean.FALSE,payBatchDetailIds,payBatchDetailIds,null);
            logger.info("export check error :"+e.getMessage());
            return minBatchExportDTO;
        }
    }



    private DynamicObject[] getPayDetailData(Set<String> filedList){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Only the pay detail records of this slice are loaded, with the merged field list joined
        // by commas as the select string.
        QFilter filter = new QFilter("id","in",payBatchDetailIds);
        return  helper.query(String.join(",",filedList),new QFilter[]{filter});
    }

    /**
     * Sets each template field's output width to the largest of its header length, its widest
     * value and its configured length, rounded up to a multiple of 8. Constant fields (source "1")
     * measure their fixed value; the others measure the rows of this slice only.
     */
    private void getFiledMaxLength(List<Map<String, Object>> maps ){
        int maxLength = 0;
        for (BankOfferExportFiledDTO dto : exportFileDTO) {
            String fieldName = dto.getFieldName();
            int fieldNameLength = BankOfferHelper.length(fieldName);
            int fieldValueLength = 0;
            if("1".equals(dto.getFieldSource())){
                 fieldValueLength = BankOfferHelper.length(dto.getFieldValue());
            }else{
                String fieldSelect = dto.getFieldSelect();
                //字段值取当前线程下
                fieldValueLength = getFieldValueMaxLength(maps, fieldSelect);
            }
            //字段长度设置
            int fieldLength = dto.getFieldLength();
            // Picks the largest of three lengths, e.g. name 5, widest value 12, configured 10
            // gives 12.
            maxLength = fieldNameLength>fieldValueLength ? fieldNameLength>fieldLength? fieldNameLength:fieldLength
                    : fieldValueLength>fieldLength?fieldValueLength:fieldLength;
            //字段满8的整数倍需增加8个空格
            if(maxLength%8==0){
                // A width already on a multiple of 8 gets one more block of 8, so 16 becomes 24
                // and a gap always follows the value.
                maxLength = maxLength+8;
            }
            // Rounds up to the next multiple of 8: 12 gives ceil(1.5) = 2, so 16; after the step
            // above, 24 stays 24.
            double maxTabNum = Math.ceil((float)maxLength / 8);
            maxLength = (int) (8* maxTabNum);
            dto.setFieldMaxLength(maxLength);
        }
    }



    /**
     *
     * @param maps 算发工资明细数据
     * @param fieldSelect 查询字段
     * @return 取算发工资单据下该字段最大长度
     */
    private int getFieldValueMaxLength(List<Map<String, Object>> maps, String fieldSelect) {
        int maxLength=0;
        for(Map<String, Object> dataMap :maps){
            Object payDetailObjValue = dataMap.get(fieldSelect);
            // A missing value counts as one space, so its length is that of " ", not zero.
            String payDetailValue = payDetailObjValue != null ? payDetailObjValue.toString() : " ";
            int length = BankOfferHelper.length(payDetailValue);
            if(length>maxLength){
                maxLength=length;
            }
        }
        return maxLength;
    };


    /**
     * 格式化算发工资单数据
     */
    private List<Map<String, Object>> checkPayDetailExportByTpl(DynamicObject[] payDetails, List<Long> payDetailErrorIds ,List<BankOfferExportErrorDTO> errorDTOS){
        // Returns only the rows that pass every check; each failed id goes to payDetailErrorIds
        // and its reason to errorDTOS.
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Limit content "3" turns on the per-record check of the pay amount against limitamount
        // below.
        String limitContent = this.bankOfferTpl.getString("limitcontent");
        BigDecimal limitAmount = this.bankOfferTpl.getBigDecimal("limitamount");
        for(DynamicObject payDetail :payDetails){
            Long id = payDetail.getLong("id");
            //查询出来入账账号
            String agentPayAccount = payDetail.getString("agentpayaccount");
            //校验不同币别
            DynamicObject payCurrency = payDetail.getDynamicObject("paycurrency");
            // A currency mismatch rejects the record at once and skips all its field checks.
            if(BankOfferHelper.isNotSamePayCurrency(currency,payCurrency,payDetail,errorDTOS)){
                payDetailErrorIds.add(id);
                continue;
            }
            //大额金额限定校验
            BigDecimal payAmount = payDetail.getBigDecimal("payamount");
            if("3".equals(limitContent)&&BankOfferHelper.isLargeLimitAmount(limitAmount,payAmount,payDetail,errorDTOS)){
                payDetailErrorIds.add(id);
                continue;
            }
            //存放数据至map
            StringBuilder errorMsg = new StringBuilder();
            Boolean isEnableExport = Boolean.TRUE;
            // Only template fields not from source "1" are read from the record; constant columns
            // put nothing into this map.
            Map<String,Object> dataMap = new HashMap<>(exportFileDTO.size());
            for (BankOfferExportFiledDTO dto : exportFileDTO) {
                String filedName = dto.getFieldName();
                //获取字段值
                if(!"1".equals(dto.getFieldSource())){
                    String fieldSelect = dto.getFieldSelect();
                    String fieldValue = dto.getFieldValue();
                    Object payDetailObjValue = payDetail.get(fieldSelect) ;
                    //是否为空
                    Boolean isCanNull = dto.getNull();
                    // A failed check sets the flag but the loop goes on, so one record's message
                    // can collect errors from several fields.
                    if(!isCanNull&& BankOfferHelper.isNull(payDetailObjValue,filedName,fieldValue,errorMsg)){
                        isEnableExport = Boolean.FALSE;
                        continue;
                    }
                    //格式化
                    String payDetailValue = BankOfferHelper.getPayDetailValueString(payDetailObjValue, fieldSelect, payDetail,dataPrecisionMap);
                    Boolean showThousandth = dto.getShowThousandth();
                    // Keeps the pay amount as formatted by the helper, before any thousands
                    // separators are added.
                    if("payamount".equals(fieldSelect)){
                        dataMap.put("payamountstring",payDetailValue);
                    }
                    if(showThousandth){
                        payDetailValue = BankOfferHelper.fmtMicrometer(payDetailValue);
                    }
                    int fieldLength = dto.getFieldLength();
                    String fieldName = dto.getFieldName();
                    //如果字段有限制长度，则判断
                    if(0!=fieldLength&&BankOfferHelper.isNotRightFiledLength(payDetailValue,fieldValue,fieldName,fieldLength,errorMsg)){
                        // A configured length of 0 means no length check; the helper measures the
                        // value after the thousands format.
                        isEnableExport = Boolean.FALSE;
                        continue;
                    }
                    // The formatted value is stored under its select key, the same key
                    // getFieldValueMaxLength reads later.
                    dataMap.put(fieldSelect, payDetailValue);
                }
            }
            // A null account is stored as an empty string.
            dataMap.put("agentpayaccount", agentPayAccount == null ? "" : agentPayAccount);
            // Header fields and the id are added only to rows that pass; a failing row adds its
            // collected message to errorDTOS once.
            if(isEnableExport){
                setFieldDataMap(payDetail, fileTableHeadSet, dataMap);
                dataMap.put("id",id);
                dataList.add(dataMap);
            }else {
                payDetailErrorIds.add(id);
                BankOfferHelper.getFiledLengthErrorDTO(errorMsg,payDetail,errorDTOS);
            }
            
        }
        return dataList;
    }

    /**
     * Copies the header fields into the row map as strings. It runs after the template loop, so a
     * key in both sets ends up with the plain header value.
     */
    private void setFieldDataMap(final DynamicObject payDetail, final Set<String> fieldSet,
        final Map<String, Object> dataMap) {
        DynamicObjectType dyObjType = payDetail.getDynamicObjectType();
        for(String fileName : fieldSet){
            // salaryitem and payamount are skipped, so payamount keeps its value from the template
            // loop.
            if("salaryitem".equals(fileName)||"payamount".equals(fileName)){
                continue;
            }
            DynamicProperty dp = dyObjType.getProperty(fileName);
            // Keys with no property of their own, or basedata properties, are read through a path;
            // most take the referenced object's name.
            if(dp == null||dp instanceof BasedataProp){
                switch (fileName) {
                    case "agentpaybank.union_number":
                    case "paysubjecthis.number":
                        dataMap.put(fileName, payDetail.getString(fileName));
                        continue;
                    case "agentpaybank.bank_cate.type_code":
                        Long bankCateId = payDetail.getLong("agentpaybank.bank_cate.id");
                        // A bank category id of 0 is written as an empty string; any other id is
                        // written as its number.
                        dataMap.put(fileName, 0L == bankCateId ? "" : String.valueOf(bankCateId));
                        continue;
                    default:
                        dataMap.put(fileName, payDetail.getString(fileName + ".name"));
                        continue;
                }
            }
            if(dp instanceof DateProp){
                String date;
                // payrolldate keeps only year and month, e.g. "2023-05"; other date fields keep
                // the full day.
                if ("payrolldate".equals(fileName)) {
                    date = SWCDateTimeUtils.format(payDetail.getDate(fileName), "yyyy-MM");
                } else {
                    date = SWCDateTimeUtils.format(payDetail.getDate(fileName), "yyyy-MM-dd");
                }
                //转化为字符串
                dataMap.put(fileName, date);
                continue;
            }
            // Any other property is stored as the record's plain string value.
            String value = payDetail.getString(fileName);
            dataMap.put(fileName, value);
        }
    }


}
