/*
 * Exports one batch of pay detail rows as a bank offer file and records the outcome. run puts the
 * caller's request context on the worker thread. It fills a copy of the field map with the export
 * date, head count, total amount and bank data, and resolves the file name from the template. Text
 * templates are split into 500-row chunks, rendered by BankOfferBatchTxTThread on a shared pool
 * and joined into one upload; other templates are written as a streamed workbook. A new
 * transaction then marks the batch record exported, and updates the log, pay details and
 * calculation tables only as far as the file was produced.
 */
package kd.swc.hsas.business.bankoffer.thread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.excel.ExcelHelper;
import kd.swc.hsas.business.bankoffer.excel.PageBatchDataProvider;
import kd.swc.hsas.business.bankoffer.excel.WorkbookBankOfferDeclareExport;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferMinBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferTXTSeparateWayDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Each instance carries one batch: the pay detail rows in splitPayDetail plus the template, field
 * layout and separator settings used to render them.
 */
public class BankOfferBatchExportThread implements Runnable {

    private static final Log logger = LogFactory.getLog(BankOfferBatchExportThread.class);
    public static final int MAX_THREAD_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * The pool is static, so every export in the JVM shares processors + 1 threads; on an 8-core
     * machine that is 9.
     */
    private static final ExecutorService BATCH_PAYDETAILEXPORT_POOL =
        ThreadPools.newExecutorService("BATCH_PAYDETAILEXPORT_POOL", MAX_THREAD_COUNT + 1);

    private Long batchId;// 批次导出记录主键ID
    private Long bankCgId;
    private Map<String, String> filedNameMap;// 串中的字段的map
    private BankOfferBatchExportDTO dto;// 当前导出所需信息的Dto
    private DynamicObject bankOfferTpl;// 银报盘模板
    private BankOfferSelectTplDTO selectTpl;// 银报盘模板选择
    private RequestContext requestContext;
    private List<BankOfferExportFiledDTO> exportFileDTO;
    private List<Map<String, Object>> splitPayDetail;
    private BankOfferTXTSeparateWayDTO txtSeparateWay;

    public BankOfferBatchExportThread(Long batchId, Map<String, String> filedNameMap, BankOfferBatchExportDTO dto,
        DynamicObject bankOfferTpl, RequestContext requestContext, BankOfferSelectTplDTO selectTpl,
        List<BankOfferExportFiledDTO> exportFileDTO, List<Map<String, Object>> splitPayDetail,
        BankOfferTXTSeparateWayDTO txtSeparateWay) {
        super();
        this.batchId = batchId;
        this.filedNameMap = filedNameMap;
        this.dto = dto;
        this.bankOfferTpl = bankOfferTpl;
        this.requestContext = requestContext;
        this.selectTpl = selectTpl;
        this.exportFileDTO = exportFileDTO;
        this.splitPayDetail = splitPayDetail;
        this.txtSeparateWay = txtSeparateWay;
    }

    @Override
    public void run() {

        // Binds the submitting user's context to this worker thread; the data service calls, the
        // user id in the log row and the tenant and account in the upload path all read it.
        RequestContext.copyAndSet(this.requestContext);

        // 总人数
        int payDetailSize = splitPayDetail.size();

        String recordId = dto.getRecordId();

        String fileName = bankOfferTpl.getString("filename");
        // Sums payamountstring over all rows as BigDecimal, with a missing value counted as zero:
        // rows holding "100.50", null and "20" give 120.50.
        BigDecimal totalAmount = BigDecimal.ZERO;

        for (Map<String, Object> splitData : splitPayDetail) {
            String payamount = (String)splitData.get("payamountstring");
            BigDecimal payAmount = payamount == null ? BigDecimal.ZERO : new BigDecimal(payamount);
            totalAmount = totalAmount.add(payAmount);
        }

        // Works on a copy so the caller's filedNameMap is not changed by the derived keys below;
        // placeholders in the file name and the text head are resolved against this copy.
        Map<String, String> filedNameMapCopy = new HashMap<>(16);
        filedNameMapCopy.putAll(filedNameMap);
        // 填充一些和界面数据不相关的信息
        filedNameMapCopy.put("exportdate", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd"));// 导出日期
        filedNameMapCopy.put("totalnum", String.valueOf(payDetailSize));// 总人数
        filedNameMapCopy.put("country", filedNameMap.get("caltask.country"));
        filedNameMapCopy.put("bankcgsettingid", filedNameMap.get("agentpaybank.bank_cate"));// 发薪行设置
        filedNameMapCopy.put("totalamount", totalAmount.toString());// 总金额
        filedNameMapCopy.put("bankcgsettingnum", getBankCate(filedNameMap.get("agentpaybank.bank_cate.type_code")));// 发薪行编码
        filedNameMapCopy.put("paysubjecthisnum", filedNameMap.get("paysubjecthis.number"));// 发薪对象编号
        filedNameMapCopy.put("agentpaybank", filedNameMap.get("agentpaybank.union_number"));// 代发银行号
        // 解析字段中的#
        String fileExportName = BankOfferHelper.extractMessage(fileName, null, filedNameMapCopy);
        // An empty resolved name becomes a single space, so the text branch produces " .txt"
        // rather than a bare extension.
        fileExportName = SWCStringUtils.isEmpty(fileExportName) ? " " : fileExportName;

        String fileType = bankOfferTpl.getString("filetype");
        String url = "";
        boolean isSuccess = true;
        // Template file type "2" selects the text path; any other value goes to the Excel branch.
        if ("2".equals(fileType)) {
            // 文本格式
            fileExportName += ".txt";

            // The set's insertion order is the file order: head first, then chunk contents in
            // chunk order. ByteArrayInputStream keeps identity equality, so no stream is dropped
            // as a duplicate.
            LinkedHashSet<ByteArrayInputStream> inStreams = new LinkedHashSet<>(16);
            String txtHead = bankOfferTpl.getString("txthead");
            if (SWCStringUtils.isNotEmpty(txtHead)) {
                // The resolved head gets a trailing newline, then every LF becomes CRLF, so a head
                // "A\nB" is written as "A\r\nB\r\n".
                txtHead = BankOfferHelper.extractMessage(txtHead, null, filedNameMapCopy);
                txtHead += "\n";
                txtHead = txtHead.replaceAll("\n", "\r\n");
            }
            ByteArrayInputStream inStreamHead = null;
            try {
                inStreamHead = new ByteArrayInputStream(txtHead.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                logger.info(("ByteArrayInputStream get error," + "record is ") + recordId);
            }
            inStreams.add(inStreamHead);
            // With 1,201 rows this gives three chunks of 500, 500 and 201, and the latch counts
            // one per chunk.
            List<List<Map<String, Object>>> splitPayDetailIdList = SWCListUtils.split(splitPayDetail, 500);
            int size = splitPayDetailIdList.size();
            CountDownLatch latch = new CountDownLatch(size);
            List<BankOfferMinBatchExportDTO> batchExportDTOList = new ArrayList<>(size);
            // The cache is keyed by the record id; the cancel flag, the batch DTO and the progress
            // counters below are all read or written through it.
            ISWCAppCache cache = SWCAppCache.get(String.format("SWC_BANKOFFER_%s", recordId));
            try {
                for (int batchNum = 1; batchNum <= size; batchNum++) {
                    List<Map<String, Object>> splitDataList = splitPayDetailIdList.get(batchNum - 1);
                    // future.get() is called right after each submit, so chunks are rendered one
                    // after another and batchExportDTOList stays in chunk order. Chunk n starts
                    // numbering at 1 + (n - 1) * 500, e.g. 1001 for the third, and the total row
                    // count sets the sequence column width.
                    Future<BankOfferMinBatchExportDTO> future = BATCH_PAYDETAILEXPORT_POOL
                        .submit(new BankOfferBatchTxTThread(latch, splitDataList, RequestContext.get(), exportFileDTO,
                            txtSeparateWay, 1 + (batchNum - 1) * 500, String.valueOf(payDetailSize)));
                    batchExportDTOList.add(future.get());
                }
                // The timeout grows by 5 seconds per chunk, 15 seconds for three chunks; running
                // out only logs, and the export continues.
                boolean await = latch.await(5000 * size, TimeUnit.MILLISECONDS);
                if (!await) {
                    logger.info("txt export time to long");
                }
                // The cancel flag is read from the record's app cache. A missing flag counts as not
                // cancelled.
                Boolean isCancel = cache.get(String.format("isCancel_%s", recordId), Boolean.class);
                if (Boolean.TRUE.equals(isCancel)) {
                    // A cancelled export stops here: nothing is uploaded, progress is not updated,
                    // and the transaction that marks the record exported is skipped.
                    return;
                }
                for (BankOfferMinBatchExportDTO minBatchExportDTOTemp : batchExportDTOList) {
                    // One failed chunk marks the whole batch unsuccessful, and then no partial
                    // file is uploaded.
                    if (minBatchExportDTOTemp.getSuccess()) {
                        String content = minBatchExportDTOTemp.getTxtContent();
                        content = content.replaceAll("\n", "\r\n");

                        ByteArrayInputStream inStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
                        inStreams.add(inStream);
                    } else {
                        isSuccess = false;
                    }

                }
            } catch (Exception e) {
                // Any exception while collecting chunks, including interruption or execution
                // errors from get and await, is logged and counts as failure.
                isSuccess = false;
                logger.info(("get txt export fail" + e.getMessage()));
            }
            SequenceInputStream sis = null;
            if (isSuccess) {
                Iterator<ByteArrayInputStream> it = inStreams.iterator();
                // Adapts the set's iterator to the Enumeration that SequenceInputStream needs, so
                // the upload reads the head and the chunks as one stream without copying them into
                // a single array.
                Enumeration<ByteArrayInputStream> enumeration = new Enumeration<ByteArrayInputStream>() {
                    @Override
                    public boolean hasMoreElements() {
                        return it.hasNext();
                    }

                    @Override
                    public ByteArrayInputStream nextElement() {
                        return it.next();
                    }
                };
                sis = new SequenceInputStream(enumeration);
                // getTxTDownUrl consumes the stream during upload, so it has to run before the
                // stream is closed below.
                url = getTxTDownUrl(fileExportName, sis);
                dto.addUrl(url);
                cache.put(String.format("SWC_BANKOFFER_BATCH_%s", dto.getId()), dto);
                // The third argument is 0 on success and the full row count on failure.
                BankOfferHelper.updateBankOfferProgressInfo(cache, payDetailSize, 0);
            } else {
                BankOfferHelper.updateBankOfferProgressInfo(cache, payDetailSize, payDetailSize);
            }
            // Closing the sequence stream also closes the remaining byte streams.
            try {
                if (sis != null) {
                    sis.close();
                }
            } catch (IOException e) {
                logger.info(("get InputStream txt fail" + e.getMessage()));
            }
        } else {
            // 非文本格式（Excel）
            ExportResult exportResult = new ExportResult(0);
            // These keys are read by WorkbookBankOfferDeclareExport.generate to build the workbook
            // layout and its name.
            Map<String, Object> param = new HashMap<>(16);
            param.put("bankOfferTpl", bankOfferTpl);

            param.put("fieldNameMap", filedNameMapCopy);
            param.put("filename", fileExportName);
            WorkbookInfo workbookInfo = WorkbookBankOfferDeclareExport.generate(param);

            ISWCAppCache cache = SWCAppCache.get(String.format("SWC_BANKOFFER_%s", recordId));

            // SXSSFWorkbook keeps only getRowAccessWindowSize rows in memory and flushes older
            // rows out as it writes.
            Workbook wb = new SXSSFWorkbook(workbookInfo.getRowAccessWindowSize());
            // writeData reports problems through exportResult, which is checked below to decide
            // whether the workbook is written.
            ExcelHelper.writeData(wb, workbookInfo, new PageBatchDataProvider() {
            }.addData(splitPayDetail), exportResult, exportFileDTO, recordId, false);
            try {
                if (exportResult.isFailue()) {
                    isSuccess = false;
                }
                if (isSuccess && !exportResult.isFailue()) {
                    // On failure url stays empty, yet that empty string is still added to the DTO
                    // and cached.
                    url = BankOfferHelper.writeFile(wb, fileExportName);
                }
                dto.addUrl(url);
                cache.put(String.format("SWC_BANKOFFER_BATCH_%s", dto.getId()), dto);
                if (isSuccess) {
                    BankOfferHelper.updateBankOfferProgressInfo(cache, payDetailSize, 0);
                } else {
                    BankOfferHelper.updateBankOfferProgressInfo(cache, payDetailSize, payDetailSize);
                }
            } catch (Exception e) {
                logger.info(("get excel export fail" + e.getMessage()));
            } finally {
                try {
                    wb.close();
                } catch (Exception e) {
                    logger.error("Template file close fail when newWorkbook", e);
                }
            }

        }

        // A new transaction keeps these writes apart from any surrounding one; an exception rolls
        // them all back together and is only logged.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 更新银报盘记录的状态（reportstatus）为'已导出'（exported）；更新modifytime的值为当前时间
            updateBankOfferRec();
            // Success is all or nothing: with 1,000 rows errorSize is 0 or 1,000, so successNum is
            // 1,000 or 0. The record above is marked exported either way.
            int errorSize = isSuccess ? 0 : payDetailSize;

            // When nothing succeeded, no log row is written and the pay details are left as they
            // were.
            Long bankOfferLogId = 0L;
            int successNum = payDetailSize - errorSize;
            // 添加发薪记录(成功个数不为0)
            if (successNum > 0) {
                bankOfferLogId = insertBankOfferLog(url, successNum);
            }

            // 创建一个目标集合，用于存放calpersonid。
            Set<Long> calPersonIds = new HashSet<>(16);

            // 更新本批次薪酬核算人员信息状态为"已导出"
            List<Long> payDetailIds = splitPayDetail.stream().map(m -> (Long)m.get("id")).collect(Collectors.toList());

            // Pay details are marked exported and their counters incremented only when the file
            // was written. This call also collects the calculation person ids for the write-back
            // below.
            if (isSuccess) {
                updatePayDetailBankOfferStatus(payDetailIds, bankOfferLogId, calPersonIds);
            }
            AgencyPayWriteBackService service = new AgencyPayWriteBackService();
            // calPersonIds is filled only by the success branch, so after a failure the write-back
            // receives an empty set.
            service.updateCaltablePayState(calPersonIds);

            logger.info("finish num :" + payDetailIds.size());
        } catch (Exception e) {
            txHandle.markRollback();
            logger.info(("save export data fail" + e.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据发薪行设置的id，查询发薪行设置的类型编码
     * 
     * @param id
     * @return 发薪行设置对象编码.bd_bankcgsetting:type_code
     */
    private String getBankCate(String id) {
        // An empty id returns an empty string without a query; otherwise the id must parse as a
        // long.
        if (SWCStringUtils.isEmpty(id)) {
            return "";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_bankcgsetting");
        String selectProperties = "id,type_code";
        QFilter filter = new QFilter("id", "=", Long.parseLong(id));
        DynamicObject dynamicObject = helper.queryOne(selectProperties, new QFilter[] {filter});
        return dynamicObject.getString("type_code");
    }

    /**
     * Looks up the batch export record by batchId, sets its status to exported and stamps
     * modifytime with the current time.
     */
    private void updateBankOfferRec() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
        String selectProperties = "id,reportstatus,modifytime";
        QFilter filter = new QFilter("id", "=", batchId);
        DynamicObject dynamicObject = helper.queryOne(selectProperties, new QFilter[] {filter});
        if (dynamicObject != null) {
            dynamicObject.set("reportstatus", BankOfferEnum.EXPORTED.getCode());
            dynamicObject.set("modifytime", new Date());
        }
        helper.updateOne(dynamicObject);
    }

    /**
     * add hsas_bankreportlog
     *
     */
    private Long insertBankOfferLog(String url, int dataAmount) {
        Date date = new Date();
        // 创建人、修改人
        long userId = RequestContext.get().getCurrUserId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
        DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
        // The number comes from the code rule for the empty log object, before any other field is
        // set.
        String number = CodeRuleHelper.getNumber(dynamicObject, null);
        dynamicObject.set("number", number);// 编码
        dynamicObject.set("bankcgsetting", selectTpl.getBankCgSettingId());// 发薪行设置
        dynamicObject.set("bankoffertpl", selectTpl.getBankOfferTplId());// 银报盘模板
        dynamicObject.set("dataamount", dataAmount);// 导出总数
        dynamicObject.set("bankofferdesc", selectTpl.getBankOfferDesc());// 发薪说明
        dynamicObject.set("isfailure", Boolean.FALSE);// 是否失败
        dynamicObject.set("bankofferurl", url);// 下载地址：网址链接

        dynamicObject.set("bankofferrrec", batchId);// 批量导出记录id
        dynamicObject.set("createtime", date);// 创建时间
        dynamicObject.set("modifytime", date);// 修改时间
        dynamicObject.set("creator", userId);// 创建人、修改人
        dynamicObject.set("modifier", userId);
        helper.saveOne(dynamicObject);

        // The id read after saveOne becomes the bankofferlog reference on every exported pay
        // detail.
        return dynamicObject.getLong("id");
    }

    /**
     * 更新传入的薪酬核算人员ID集合中的数据: 银报盘发薪状态: 已导出; 银报盘导出次数(bankoffertimes) + 1; 发薪记录(bankofferlog)为前面产生的id; 写入薪酬核算人员ID的集合
     */
    private void updatePayDetailBankOfferStatus(List<Long> payDetailIds, Long logId, Set<Long> calPersonIds) {
        // All rows are loaded with one "in" query and saved with one update. bankoffertimes goes
        // from 2 to 3, for example, and the set drops duplicate calculation person ids.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperties = "id,bankofferstatus,bankoffertimes,bankofferlog,calpersonid";
        QFilter filter = new QFilter("id", "in", payDetailIds);
        DynamicObject[] query = helper.query(selectProperties, new QFilter[] {filter});
        for (DynamicObject dynamicObject : query) {
            dynamicObject.set("bankofferstatus", BankOfferEnum.EXPORTED.getCode());// 下载状态：已导出
            dynamicObject.set("bankofferlog", logId);
            dynamicObject.set("bankoffertimes", dynamicObject.getInt("bankoffertimes") + 1);
            calPersonIds.add(dynamicObject.getLong("calpersonid"));
        }
        helper.update(query);
    }

    /**
     * 上传文本格式文件到附件服务，并返回其下载地址
     */
    private String getTxTDownUrl(String fileName, SequenceInputStream sis) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // A random UUID in the attachment path keeps uploads with the same file name from sharing
        // a path.
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
            requestContext.getAccountId(), UUID.randomUUID().toString(), fileName);

        FileItem item = new FileItem(fileName, pathParam, sis);
        String path = fileService.upload(item);
        return UrlService.getAttachmentFullUrl(path);
    }

}
