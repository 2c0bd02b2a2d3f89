/*
 * Exports pay details to bank offer files in the background. checkPayDetailByBankOfferTpl seeds
 * progress and cancel flags in an app cache and starts one task. For each selected template, that
 * task narrows the details by account and bank in getPayDetailIdsByTpl and passes them to
 * exportByTpl. exportByTpl checks the details in slices on a shared pool, collects errors and
 * formatted rows, saves one export record for the rows that passed, then splits those rows into
 * files by the template's limit and submits one export thread per file. The errors of all
 * templates gather in one list, stored in the cache when the task ends.
 */
package kd.swc.hsas.business.bankoffer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.bankoffer.thread.BankOfferBatchCheckThread;
import kd.swc.hsas.business.bankoffer.thread.BankOfferBatchExportThread;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferMinBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferTXTSeparateWayDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 引出银行报盘：按所选模板分片校验发放明细，再按模板的文件大小限制分文件引出
 */
public class BankOfferExportService {
    private static final Log logger = LogFactory.getLog(BankOfferExportService.class);

    /**
     * One pool serves both the check slices and the file exports, sized by the export thread's
     * MAX_THREAD_COUNT.
     */
    private static final ExecutorService BANKOFFER_EXPORT_POOL =
        ThreadPools.newExecutorService("BANKOFFER_EXPORT_POOL", BankOfferBatchExportThread.MAX_THREAD_COUNT);

    /** 每个校验分片的明细数 */
    private static final int CHECK_BATCH_SIZE = 1000;

    /** 文件名和表头可用的发放明细字段 */
    private static final Set<String> FILE_TABLE_HEAD_SET = new HashSet<>(Arrays.asList("paycurrency", "caltask.country",
        "payrolldate", "agentpaybank.bank_cate", "agentpaybank.bank_cate.type_code", "agentpayaccount",
        "agentpaybank.union_number", "paysubjecthis", "paysubjecthis.number"));

    /**
     * 引出报盘：进度与取消标记放在应用缓存 SWC_BANKOFFER_{recordId} 中，引出在后台进行
     */
    public void checkPayDetailByBankOfferTpl(List<Long> payDetailIds, List<BankOfferSelectTplDTO> selectTpls,
        String recordId) {
        // The cache is keyed by recordId, so exports of different records keep separate progress;
        // totalNum is the count of ids passed in, before any template narrows them.
        ISWCAppCache cache = SWCAppCache.get(String.format("SWC_BANKOFFER_%s", recordId));
        cache.put(String.format("isCancel_%s", recordId), Boolean.FALSE);
        cache.put("totalNum", payDetailIds.size());
        cache.put(BankOfferHelper.PROGRESS_FINISH, 0);
        cache.put(BankOfferHelper.PROGRESS_ERROR, 0);
        RequestContext requestContext = RequestContext.get();
        // The request context is captured on the calling thread and copied into the background
        // task, so its queries run under the caller's context.
        ThreadPools.executeOnce("BANKOFFER_EXPORT", () -> {
            RequestContext.copyAndSet(requestContext);
            List<BankOfferExportErrorDTO> errors = new ArrayList<>(10);
            for (BankOfferSelectTplDTO selectTpl : selectTpls) {
                exportByTpl(getPayDetailIdsByTpl(payDetailIds, selectTpl), selectTpl, recordId, cache, errors);
            }
            // errorInfo is written only after every template has been processed.
            cache.put("errorInfo", errors);
        });
    }

    /**
     * 所选模板要引出的明细：未维护银行账户的导出只取无账户的明细，多银行时只取该银行的明细，否则只取有账户的明细
     */
    private List<Long> getPayDetailIdsByTpl(List<Long> payDetailIds, BankOfferSelectTplDTO selectTpl) {
        QFilter filter = new QFilter("id", "in", payDetailIds);
        // Null flags on the DTO count as false.
        boolean isMul = Boolean.TRUE.equals(selectTpl.getIsMul());
        boolean noAcctExport = Boolean.TRUE.equals(selectTpl.getNoAcctExport());
        // Multi-bank with no-account export keeps details without a payment account (null or
        // empty), any template without no-account export keeps details with an account, and a
        // single-bank no-account export adds no account condition.
        if (isMul && noAcctExport) {
            filter.and(new QFilter("agentpayaccount", "is null", null).or(new QFilter("agentpayaccount", "=", "")));
        } else if (!noAcctExport) {
            filter.and(new QFilter("agentpayaccount", "is not null", null)).and(new QFilter("agentpayaccount", "!=", ""));
        }
        // A multi-bank template exporting accounts also keeps only details whose paying bank has
        // the template's bank category.
        if (isMul && !noAcctExport) {
            filter.and(new QFilter("agentpaybank.bank_cate.id", "=", selectTpl.getBankCgSettingId()));
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_paydetail").queryOriginalCollection("id",
            new QFilter[] {filter});
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    private void exportByTpl(List<Long> payDetailIds, BankOfferSelectTplDTO selectTpl, String recordId,
        ISWCAppCache cache, List<BankOfferExportErrorDTO> errors) {
        // No detail for this template means no record, no file and no pool work.
        if (payDetailIds.isEmpty()) {
            return;
        }
        // The template is loaded once here, and its fields, separators, currency and the precision
        // map are shared by every slice.
        DynamicObject bankOfferTpl = new SWCDataServiceHelper("hsas_bankoffertpl").queryOne(selectTpl.getBankOfferTplId());
        List<BankOfferExportFiledDTO> exportFileDTO = getExportFiledDTO(bankOfferTpl);
        BankOfferTXTSeparateWayDTO txtSeparateWay = new BankOfferTXTSeparateWayDTO(bankOfferTpl.getString("separateways"),
            bankOfferTpl.getString("separator"), bankOfferTpl.getInt("fixlength"), bankOfferTpl.getBoolean("isshowseq"));
        Map<Long, Integer> dataPrecisionMap = getDataPrecisionMap();
        RequestContext requestContext = RequestContext.get();
        try {
            List<Future<BankOfferMinBatchExportDTO>> futures = new ArrayList<>(10);
            // Each slice of at most CHECK_BATCH_SIZE ids is checked in its own task; e.g. 2500 ids
            // give slices of 1000, 1000 and 500.
            for (List<Long> slice : SWCListUtils.split(payDetailIds, CHECK_BATCH_SIZE)) {
                futures.add(BANKOFFER_EXPORT_POOL.submit(new BankOfferBatchCheckThread(slice, requestContext,
                    exportFileDTO, bankOfferTpl.getDynamicObject("currencyid"), dataPrecisionMap, txtSeparateWay,
                    bankOfferTpl, selectTpl, FILE_TABLE_HEAD_SET)));
            }
            List<Map<String, Object>> dataList = new ArrayList<>(payDetailIds.size());
            // Futures are read in submit order, so dataList keeps slice order; get blocks until
            // each slice ends, and a failing slice throws into the catch below before any record
            // is saved.
            for (Future<BankOfferMinBatchExportDTO> future : futures) {
                BankOfferMinBatchExportDTO result = future.get();
                if (result.getErrorDTOS() != null) {
                    errors.addAll(result.getErrorDTOS());
                }
                if (result.getDataList() != null) {
                    dataList.addAll(result.getDataList());
                }
                BankOfferHelper.updateBankOfferProgressInfo(cache, result.getErrorIds().size(), result.getErrorIds().size());
            }
            // When every detail failed its check, no record is saved and no file is made.
            if (dataList.isEmpty()) {
                return;
            }
            // The record is saved before the files are made, so each export thread can be given
            // its id.
            Long batchId = saveBankOfferRec(bankOfferTpl, dataList);
            BankOfferBatchExportDTO dto = new BankOfferBatchExportDTO(recordId, batchId);
            for (List<Map<String, Object>> fileData : splitByLimit(bankOfferTpl, dataList)) {
                // File threads are submitted but not awaited here; file name and header values
                // come from the first row of each file.
                BANKOFFER_EXPORT_POOL.submit(new BankOfferBatchExportThread(batchId, getFiledNameMap(fileData.get(0)), dto,
                    bankOfferTpl, requestContext, selectTpl, exportFileDTO, fileData, txtSeparateWay));
            }
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the loop in the background task goes on
            // to the next template.
            logger.error("bank offer export fail", e);
        }
    }

    /**
     * 报盘明细字段，按分录顺序
     */
    private List<BankOfferExportFiledDTO> getExportFiledDTO(DynamicObject bankOfferTpl) {
        DynamicObjectCollection detailEnt = bankOfferTpl.getDynamicObjectCollection("detailent");
        List<BankOfferExportFiledDTO> dtos = new ArrayList<>(detailEnt.size());
        for (DynamicObject detail : detailEnt) {
            dtos.add(new BankOfferExportFiledDTO(detail.getString("fieldname"), detail.getString("fieldsource"),
                detail.getString("fieldvalue"), detail.getString("fieldselect"), detail.getInt("fieldlength"),
                detail.getString("fixway"), detail.getString("fixcontent"), detail.getBoolean("isnull"),
                detail.getBoolean("isshowthousandth")));
        }
        return dtos;
    }

    /**
     * 币别 -> 金额精度
     */
    private Map<Long, Integer> getDataPrecisionMap() {
        // All currencies are loaded, with no filter, to map id to amount precision.
        DynamicObject[] currencies = new SWCDataServiceHelper("bd_currency").query("id,amtprecision", new QFilter[0]);
        Map<Long, Integer> map = new HashMap<>(currencies.length);
        for (DynamicObject currency : currencies) {
            map.put(currency.getLong("id"), currency.getInt("amtprecision"));
        }
        return map;
    }

    /**
     * 本次引出的批量导出记录
     */
    private Long saveBankOfferRec(DynamicObject bankOfferTpl, List<Map<String, Object>> dataList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
        DynamicObject rec = helper.generateEmptyDynamicObject();
        Date now = new Date();
        rec.set("bankoffertpl", bankOfferTpl.getLong("id"));
        rec.set("reportstatus", BankOfferEnum.NOT_EXPORTED.getCode());
        rec.set("creator", RequestContext.get().getCurrUserId());
        rec.set("createtime", now);
        rec.set("modifytime", now);
        DynamicObjectCollection entries = rec.getDynamicObjectCollection("entryentity");
        // One entry per exported row, linking the record to the pay detail through the row's id
        // value.
        for (Map<String, Object> data : dataList) {
            entries.addNew().set("paydetail", data.get("id"));
        }
        // The saved primary key is returned as a Long.
        return (Long) helper.saveOne(rec);
    }

    /**
     * 按模板的文件大小限制分文件：1 按行数，3 按金额，其它不拆分
     */
    private List<List<Map<String, Object>>> splitByLimit(DynamicObject bankOfferTpl, List<Map<String, Object>> dataList) {
        String limitContent = bankOfferTpl.getString("limitcontent");
        // Limit type 1 splits into chunks of limitline rows, e.g. 250 rows with limitline 100 give
        // 100, 100 and 50.
        if ("1".equals(limitContent)) {
            return SWCListUtils.split(dataList, bankOfferTpl.getInt("limitline"));
        }
        List<List<Map<String, Object>>> files = new ArrayList<>(4);
        if (!"3".equals(limitContent)) {
            files.add(dataList);
            return files;
        }
        // The amount split is greedy in row order: a file closes when the next row would take its
        // total above limitamount, but every file takes at least one row. E.g. limit 1000 and
        // amounts 600, 300, 200, 900 give [600, 300], [200], [900]; an empty amount string counts
        // as 0.
        BigDecimal limitAmount = bankOfferTpl.getBigDecimal("limitamount");
        List<Map<String, Object>> file = new ArrayList<>(16);
        BigDecimal fileAmount = BigDecimal.ZERO;
        for (Map<String, Object> data : dataList) {
            String amountString = (String) data.get("payamountstring");
            BigDecimal amount = SWCStringUtils.isEmpty(amountString) ? BigDecimal.ZERO : new BigDecimal(amountString);
            if (!file.isEmpty() && fileAmount.add(amount).compareTo(limitAmount) > 0) {
                files.add(file);
                file = new ArrayList<>(16);
                fileAmount = BigDecimal.ZERO;
            }
            file.add(data);
            fileAmount = fileAmount.add(amount);
        }
        // The last open file is added after the loop, so it is never dropped.
        files.add(file);
        return files;
    }

    /**
     * 文件名和表头的参数值取文件第一条明细的值
     */
    private Map<String, String> getFiledNameMap(Map<String, Object> data) {
        Map<String, String> map = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Null values stay null instead of becoming the text "null".
            map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return map;
    }
}
