/*
 * Renders one chunk of pay detail rows as text for BankOfferBatchExportThread. call installs the
 * passed request context, picks a separator from the separate-way code, builds the header into a
 * builder and then appends the rows through getTXTTableValue. seq advances row by row, so a
 * chunk's numbering continues from the start number the caller passed. maxNum, the total row count
 * as text, only sets the sequence column width, which keeps every chunk aligned the same way.
 */
package kd.swc.hsas.business.bankoffer.thread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferMinBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferTXTSeparateWayDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Builds the text for one chunk: a header line of field names (first chunk only), then one line per
 * row. Failures are returned as an unsuccessful result rather than thrown.
 */
public class BankOfferBatchTxTThread implements Callable<BankOfferMinBatchExportDTO> {

    private static final Log logger = LogFactory.getLog(BankOfferBatchTxTThread.class);

    private CountDownLatch latch;// 倒数计时器
    private List<Map<String, Object>> dataList;// 薪酬核算人员数据集合
    /**
     * Number of the next row to write; getTXTTableValue increments it per row, so after call it
     * holds the start of the following chunk.
     */
    private Integer seq;
    private RequestContext requestContext;
    private List<BankOfferExportFiledDTO> exportFileDTO;
    private BankOfferTXTSeparateWayDTO txtSeparateWay;
    private String maxNum;

    public BankOfferBatchTxTThread(CountDownLatch latch, List<Map<String, Object>> dataList,
        RequestContext requestContext, List<BankOfferExportFiledDTO> exportFileDTO,
        BankOfferTXTSeparateWayDTO txtSeparateWay, Integer seq, String maxNum) {
        super();
        this.latch = latch;
        this.dataList = dataList;
        this.requestContext = requestContext;
        this.exportFileDTO = exportFileDTO;
        this.txtSeparateWay = txtSeparateWay;
        this.seq = seq;
        this.maxNum = maxNum;
    }

    @Override
    public BankOfferMinBatchExportDTO call() {
        // The pool thread may carry another task's context, so the submitter's context is set
        // first.
        RequestContext.copyAndSet(this.requestContext);
        try {
            // 分隔方式（3：按最大长度切齐，4：固定长度空格分隔，5：自定义分隔符，其它取下拉映射）
            String separateWay = txtSeparateWay.getSeparateWay();
            // 得到分隔符
            String separator = getTxTSeparateWay(separateWay);

            // 拼接txt显示的内容，先拼接标题，再填充数据
            StringBuilder builder = new StringBuilder();
            // 是否显示序号
            Boolean isShowSeq = txtSeparateWay.getShowSeq();
            // Stays 0 unless the sequence is shown with separate way "3", and 0 turns off sequence
            // padding in the rows.
            int seqMaxLength = 0;
            if (isShowSeq) {// 需要显示序号
                int numberLength;// 表示编号的数字的长度
                String seqString = ResManager.loadKDString("序号", "BankOfferHelper_61", "swc-hsas-business");
                builder.append(seqString);
                // 需要被切齐
                if ("3".equals(separateWay)) {
                    // The column width is the larger of the total count's length and the label's
                    // length, both measured with BankOfferHelper.length.
                    numberLength = BankOfferHelper.length(maxNum);
                    seqMaxLength = Math.max(numberLength, BankOfferHelper.length(seqString));
                    // 填充空格
                    builder.append(
                        BankOfferHelper.getTabString(BankOfferHelper.length(seqString), numberLength));
                }
                builder.append(separator);
            }

            // In the header, padding follows separate way "3" only; in the rows, padding follows
            // each field's non-zero fieldMaxLength whatever the way.
            for (int index = 0; index < exportFileDTO.size(); index++) {
                BankOfferExportFiledDTO dto = exportFileDTO.get(index);
                // 字段名称
                String fieldName = dto.getFieldName();
                builder.append(fieldName);
                // 需要被切齐
                if ("3".equals(separateWay)) {
                    // 填充空格
                    builder.append(BankOfferHelper.getTabString(BankOfferHelper.length(fieldName),
                        dto.getFieldMaxLength()));
                }
                // 不是最后一个数据项时，加上分隔符
                if (index != exportFileDTO.size() - 1) {
                    builder.append(separator);
                }
            }
            builder.append('\n');
            // Only the first chunk keeps the header line, so the joined file has it once. The
            // sequence width worked out above still aligns every chunk's rows.
            if (seq != 1) {
                builder.setLength(0);
            }

            getTXTTableValue(builder, separator, isShowSeq, seqMaxLength);

            BankOfferMinBatchExportDTO minBatchExportDTO =
                new BankOfferMinBatchExportDTO(builder.toString(), Boolean.TRUE);

            return minBatchExportDTO;

        } catch (Exception e) {

            BankOfferMinBatchExportDTO minBatchExportDTO = new BankOfferMinBatchExportDTO(null, Boolean.FALSE);

            logger.info("export txt error :" + e.getMessage());
            return minBatchExportDTO;
        } finally {
            // Counting down in finally releases the caller's await on success and on failure
            // alike.
            latch.countDown();
        }
    }

    /**
     * Gap between a field's max length and its value length, or 0 when no max length is set: a max
     * of 10 and a value of length 4 give 6.
     */
    private int getBlankLength(int filedMaxLength, String filedValue) {
        if (filedMaxLength == 0) {
            return 0;
        }
        return filedMaxLength - BankOfferHelper.length(filedValue);
    }

    /**
     * 获取导出文本格式的拼接分隔符
     */
    private String getTxTSeparateWay(String separateWay) {
        String separator;
        // Codes "5" and "4" are resolved here; any other code is looked up in the helper's
        // drop-down map.
        if ("5".equals(separateWay)) {// 自定义类型，需要使用界面传来的分隔符
            separator = txtSeparateWay.getSeparator();
        } else if ("4".equals(separateWay)) {
            // 按固定长度拼接字段，需要拼接 fixLength 个空格
            Integer fixLength = txtSeparateWay.getFixLength();
            StringBuilder separatorBuilder = new StringBuilder();
            // A fixLength of 3 yields three spaces between fields.
            for (int i = 0; i < fixLength; i++) {
                separatorBuilder.append(' ');
            }
            separator = separatorBuilder.toString();
        } else {
            separator = (String)BankOfferHelper.getSeparateDropDownMap().get(separateWay);
        }
        return separator;
    }

    /**
     * 拼接数据表的内容，每条数据一行
     * 
     * @param builder
     * @param separator
     * @param isShowSeq
     * @param seqMaxLength
     */
    private void getTXTTableValue(StringBuilder builder, String separator, Boolean isShowSeq, int seqMaxLength) {
        // Each row is built in its own builder and appended whole, ending with a line feed that
        // the export thread later turns into CRLF.
        for (Map<String, Object> dataMap : dataList) {

            StringBuilder stringBuilder = new StringBuilder();
            // 是否需要显示序号
            if (isShowSeq) {// 需要显示序号
                // A chunk started at 501 numbers its rows 501, 502 and so on.
                stringBuilder.append(seq);
                if (seqMaxLength != 0) {
                    // 填充空格
                    stringBuilder
                        .append(BankOfferHelper.getTabString(BankOfferHelper.length(seq.toString()), seqMaxLength));
                }
                stringBuilder.append(separator);
            }
            // 填充一行数据内容
            for (int index = 0; index < exportFileDTO.size(); index++) {
                BankOfferExportFiledDTO dto = exportFileDTO.get(index);
                String fieldValue = "";
                // 判断源字段--- 取值来源,1:静态值,其它:动态值
                if ("1".equals(dto.getFieldSource())) {// 静态值
                    // A static value is written as configured, with no fix applied.
                    fieldValue = dto.getFieldValue();
                    stringBuilder.append(fieldValue);

                } else {// 动态值
                    // 字段选择，对应dto中的fieldSelect
                    String fieldSelect = dto.getFieldSelect();
                    // 字段长度，对应dto中的fieldLength
                    int fieldLength = dto.getFieldLength();
                    // 查询数据表中的对应字段名称的值
                    Object payDetailObjValue = dataMap.get(fieldSelect);
                    // 转化为string 如果为null 那么字段值为 空格
                    fieldValue = (payDetailObjValue != null) ? payDetailObjValue.toString() : " ";
                    // 对该字段的值进行处理
                    // 取值方式对应dto中的fixWay
                    // 补齐内容对应dto中的fixContent
                    // 如果字段值或取值方式为空，则不做处理
                    String fixWay = dto.getFixWay();
                    String fixContent = dto.getFixContent();
                    // A null value was turned into a single space above, so swallowField still
                    // runs for it when a fix way is set; only an empty toString result skips it.
                    if (SWCStringUtils.isNotEmpty(fieldValue) && SWCStringUtils.isNotEmpty(fixWay)) {
                        fieldValue = BankOfferHelper.swallowField(fieldValue, fixWay, fieldLength, fixContent);
                    }
                    stringBuilder.append(fieldValue);
                }
                // 切齐数据（fieldMaxLength，为切齐长度）
                int fieldMaxLength = dto.getFieldMaxLength();
                // Padding is measured on fieldValue after swallowField, so alignment follows the
                // text actually written.
                if (fieldMaxLength != 0) {// 切齐的情况下处理
                    // 填充空格
                    stringBuilder.append(
                        BankOfferHelper.getTabString(BankOfferHelper.length(fieldValue), fieldMaxLength));
                }

                // 不是最后一个数据项时，加上分隔符
                if (index != exportFileDTO.size() - 1) {
                    stringBuilder.append(separator);
                }
            }
            // 换行
            stringBuilder.append('\n');
            builder.append(stringBuilder);
            // 准备填充的下一个数据的序号
            seq = seq + 1;
        }
    }

}
