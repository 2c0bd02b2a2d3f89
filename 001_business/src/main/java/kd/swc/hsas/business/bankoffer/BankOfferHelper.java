/*
 * Shared bank offer routines. They map between the #field# form stored in templates and the {name}
 * form shown to users, and supply the parameters, fields and default rows a template may use. They
 * format pay-detail values for output (names, dates, currency precision, padding, thousands
 * separators, tab alignment), check values and record BankOfferExportErrorDTO entries, add to
 * export progress in an app cache and upload finished workbooks. Width is measured by length,
 * where characters above 0xFF count two, and the padding and length checks rely on it.
 */
package kd.swc.hsas.business.bankoffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 银行报盘公共方法：模板参数与名称的互转、字段格式化与校验、文本对齐、进度与文件
 */
public class BankOfferHelper {

    /** 模板中保存的参数形式：#字段# */
    private static final Pattern FIELD_PATTERN = Pattern.compile("#([\\w.]+)#");
    /** 界面显示的参数形式：{名称} */
    private static final Pattern NAME_PATTERN = Pattern.compile("\\{([^{}]+)}");

    /** 引出进度：已处理人数、失败人数 */
    public static final String PROGRESS_FINISH = "finishNum";
    /**
     * PROGRESS_FINISH and PROGRESS_ERROR are the cache keys the export service seeds with 0 and
     * updateBankOfferProgressInfo adds to.
     */
    public static final String PROGRESS_ERROR = "errorNum";

    /**
     * Only static methods; the private constructor blocks instances.
     */
    private BankOfferHelper() {
    }

    /**
     * 文件名可用参数：字段 -> 名称
     */
    public static Map<String, String> getFileFieldToNameMap() {
        // A LinkedHashMap keeps the parameters in the order listed here, and each call builds a
        // new map, so callers may change it.
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("totalnum", ResManager.loadKDString("总笔数", "BankOfferHelper_0", "swc-hsas-business"));
        map.put("paycurrency", ResManager.loadKDString("币种", "BankOfferHelper_1", "swc-hsas-business"));
        map.put("country", ResManager.loadKDString("国家/地区", "BankOfferHelper_2", "swc-hsas-business"));
        map.put("payrolldate", ResManager.loadKDString("薪资所属年月", "BankOfferHelper_3", "swc-hsas-business"));
        map.put("bankcgsettingid", ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_4", "swc-hsas-business"));
        map.put("bankcgsettingnum", ResManager.loadKDString("付款银行.银行类别.编码", "BankOfferHelper_5", "swc-hsas-business"));
        map.put("exportdate", ResManager.loadKDString("引出报盘日期", "BankOfferHelper_6", "swc-hsas-business"));
        map.put("agentpayaccount", ResManager.loadKDString("付款账号", "BankOfferHelper_7", "swc-hsas-business"));
        map.put("agentpaybank", ResManager.loadKDString("付款银行联行号", "BankOfferHelper_8", "swc-hsas-business"));
        return map;
    }

    /**
     * 表头内容可用参数：字段 -> 名称
     */
    public static Map<String, String> getContentFieldToNameMap() {
        // Starts from a new file map, drops country and adds total amount and the two pay subject
        // entries; the file list itself is not affected.
        Map<String, String> map = getFileFieldToNameMap();
        map.remove("country");
        map.put("totalamount", ResManager.loadKDString("总金额", "BankOfferHelper_9", "swc-hsas-business"));
        map.put("paysubjecthis", ResManager.loadKDString("发薪对象", "BankOfferHelper_10", "swc-hsas-business"));
        map.put("paysubjecthisnum", ResManager.loadKDString("发薪对象编号", "BankOfferHelper_11", "swc-hsas-business"));
        return map;
    }

    /**
     * 报盘明细可选的发放明细字段：字段 -> 名称
     */
    public static Map<String, String> getPayDetailFieldMap() {
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("empnumber", ResManager.loadKDString("工号", "BankOfferHelper_12", "swc-hsas-business"));
        map.put("empname", ResManager.loadKDString("收款户名", "BankOfferHelper_13", "swc-hsas-business"));
        map.put("agentpayaccount", ResManager.loadKDString("收款账号", "BankOfferHelper_14", "swc-hsas-business"));
        map.put("payamount", ResManager.loadKDString("收款金额", "BankOfferHelper_15", "swc-hsas-business"));
        map.put("paycurrency", ResManager.loadKDString("币种", "BankOfferHelper_1", "swc-hsas-business"));
        map.put("payrolldate", ResManager.loadKDString("薪资所属年月", "BankOfferHelper_3", "swc-hsas-business"));
        return map;
    }

    /**
     * 金额类字段：名称 -> 字段
     */
    public static Map<String, String> getAmountTypeMap() {
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put(ResManager.loadKDString("收款金额", "BankOfferHelper_15", "swc-hsas-business"), "payamount");
        return map;
    }

    /**
     * 分隔方式下拉值 -> 分隔符（4：定长空格、5：自定义不在此列）
     */
    public static Map<String, String> getSeparateDropDownMap() {
        // Only dropdown values 0 to 3 map to a character; any other value gets null from get.
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("0", "|");
        map.put("1", ",");
        map.put("2", ";");
        map.put("3", "\t");
        return map;
    }

    /**
     * 新模板的默认报盘明细：字段名称、取值来源、值、字段、长度、补齐方式、补齐内容、是否千分位、是否可为空
     */
    public static List<Object[]> getBankOfferTplDetailEntData() {
        Map<String, String> fields = getPayDetailFieldMap();
        // Each row follows the detail entry's column order; all three rows take their value from
        // the pay detail (source 2), with length 0, no padding and nullable false, and only the
        // amount uses thousands separators.
        return Arrays.asList(
            new Object[] {fields.get("empname"), "2", fields.get("empname"), "empname", 0, null, null, Boolean.FALSE, Boolean.FALSE},
            new Object[] {fields.get("agentpayaccount"), "2", fields.get("agentpayaccount"), "agentpayaccount", 0, null, null, Boolean.FALSE, Boolean.FALSE},
            new Object[] {fields.get("payamount"), "2", fields.get("payamount"), "payamount", 0, null, null, Boolean.TRUE, Boolean.FALSE});
    }

    /**
     * Excel表头内容分录的列
     */
    public static TableValueSetter createHeadContentTableSetter() {
        return new TableValueSetter("headtype", "subheadcontent", "selectfield", "fieldshowtype", "alignment", "collocation");
    }

    /**
     * 左侧参数标签的名称
     */
    public static String getLabelValue(String key, boolean isFile) {
        // Gives null for a key not in the chosen map.
        return (isFile ? getFileFieldToNameMap() : getContentFieldToNameMap()).get(key);
    }

    /**
     * 名称与参数互转：toField 为 true 时把 {名称} 转成 #字段#，否则把 #字段# 转成 {名称}
     */
    public static String extractMessage(String message, boolean toField, boolean isFile) {
        // Null input returns null.
        if (message == null) {
            return null;
        }
        Map<String, String> fieldToName = isFile ? getFileFieldToNameMap() : getContentFieldToNameMap();
        StringBuffer result = new StringBuffer();
        // With toField true it scans for {name} and writes #field#, e.g. the name mapped from
        // paycurrency in braces becomes #paycurrency#; with false it does the reverse. A match
        // with no map entry stays as written.
        Matcher matcher = (toField ? NAME_PATTERN : FIELD_PATTERN).matcher(message);
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement = matcher.group();
            // The loop does not stop at the first hit, so if two fields had the same name the
            // later one in map order would be used.
            for (Map.Entry<String, String> entry : fieldToName.entrySet()) {
                if (toField && entry.getValue().equals(key)) {
                    replacement = "#" + entry.getKey() + "#";
                } else if (!toField && entry.getKey().equals(key)) {
                    replacement = "{" + entry.getValue() + "}";
                }
            }
            // quoteReplacement keeps any $ or \ in a name or field from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 用取到的值替换 #字段#，regex 为空时按 #字段# 解析，没有值的参数替换为空
     */
    public static String extractMessage(String message, String regex, Map<String, String> values) {
        // Group 1 of each match is the key looked up in values; e.g. file_#totalnum# with totalnum
        // 12 gives file_12, and a key with no value becomes empty, giving file_.
        Matcher matcher = (regex == null ? FIELD_PATTERN : Pattern.compile(regex)).matcher(message);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 显示宽度：非单字节字符占两位
     */
    public static int length(String value) {
        if (value == null) {
            return 0;
        }
        int length = 0;
        for (char c : value.toCharArray()) {
            // Characters above 0xFF count as two columns, e.g. "ab" measures 2 and a two-character
            // Chinese name measures 4.
            length += c > 0xFF ? 2 : 1;
        }
        return length;
    }

    /**
     * 从当前宽度补制表符到对齐宽度（制表位为8）
     */
    public static String getTabString(int length, int maxLength) {
        StringBuilder tabs = new StringBuilder();
        // Adds ceil((maxLength - length) / 8) tabs, e.g. length 5 to width 20 gives ceil(15 / 8) =
        // 2 tabs; a length at or beyond the width gives none.
        for (int i = 0; i < Math.ceil((maxLength - length) / 8.0); i++) {
            tabs.append('\t');
        }
        return tabs.toString();
    }

    /**
     * 字段不足长度时补齐：1 左补内容，2 右补内容，3 左补空格，4 右补空格
     */
    public static String swallowField(String value, String fixWay, int fieldLength, String fixContent) {
        // Ways 1 and 2 pad with fixContent, falling back to a space when it is null; ways 3 and 4,
        // and any other value, pad with a space.
        String fill = ("1".equals(fixWay) || "2".equals(fixWay)) && fixContent != null ? fixContent : " ";
        StringBuilder padding = new StringBuilder();
        // One copy of the fill is added per missing column by length; a value already at or past
        // fieldLength gets no padding.
        for (int i = length(value); i < fieldLength; i++) {
            padding.append(fill);
        }
        // Ways 1 and 3 put the padding in front, any other value behind; e.g. "42" with way 1,
        // length 5 and content "0" gives "00042".
        return "1".equals(fixWay) || "3".equals(fixWay) ? padding + value : value + padding;
    }

    /**
     * 千分位
     */
    public static String fmtMicrometer(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Only the integer part is grouped, and the sign is set aside first so no comma follows
        // it, e.g. "-1234567.891" gives "-1,234,567.891".
        int point = value.indexOf('.');
        String integer = point < 0 ? value : value.substring(0, point);
        String decimal = point < 0 ? "" : value.substring(point);
        String sign = integer.startsWith("-") ? "-" : "";
        integer = integer.substring(sign.length());
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < integer.length(); i++) {
            if (i > 0 && (integer.length() - i) % 3 == 0) {
                grouped.append(',');
            }
            grouped.append(integer.charAt(i));
        }
        return sign + grouped + decimal;
    }

    /**
     * 报错信息用到的发放明细字段（校验也会读币别、金额和账号）
     */
    public static List<String> getPayDetailErrorFieldList() {
        return Arrays.asList("id", "empnumber", "empname", "paycurrency", "payamount", "agentpayaccount");
    }

    /**
     * 发放明细的值转成报盘文本：基础资料取名称，日期按年月日（薪资所属年月按年月），金额按币别精度
     */
    public static String getPayDetailValueString(Object value, String fieldSelect, DynamicObject payDetail,
        Map<Long, Integer> dataPrecisionMap) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            // payrolldate prints year and month only; other dates print the full day.
            return SWCDateTimeUtils.format((Date) value, "payrolldate".equals(fieldSelect) ? "yyyy-MM" : "yyyy-MM-dd");
        }
        if (value instanceof BigDecimal) {
            // Scale comes from the pay currency's precision, or 2 when the currency is not in the
            // map, rounding half up; e.g. 10.005 at precision 2 gives 10.01.
            Integer precision = dataPrecisionMap.get(payDetail.getLong("paycurrency.id"));
            return ((BigDecimal) value).setScale(precision == null ? 2 : precision, RoundingMode.HALF_UP).toPlainString();
        }
        // Null becomes an empty string; any other type uses toString.
        return value == null ? "" : value.toString();
    }

    public static boolean isNull(Object value, String fieldName, String fieldValue, StringBuilder errorMsg) {
        // Whitespace-only values count as empty; messages are appended, so several problems with
        // one detail collect in one builder.
        if (value == null || "".equals(value.toString().trim())) {
            errorMsg.append(String.format(ResManager.loadKDString("“%s”为空；", "BankOfferHelper_16", "swc-hsas-business"),
                fieldName));
            return true;
        }
        return false;
    }

    public static boolean isNotRightFiledLength(String value, String fieldValue, String fieldName, int fieldLength,
        StringBuilder errorMsg) {
        // Compared by display width, so with fieldLength 4 a two-character Chinese value (width 4)
        // passes and a three-character one (width 6) fails.
        if (length(value) > fieldLength) {
            errorMsg.append(String.format(ResManager.loadKDString("“%1$s”长度超过%2$s；", "BankOfferHelper_17",
                "swc-hsas-business"), fieldName, fieldLength));
            return true;
        }
        return false;
    }

    public static void getFiledLengthErrorDTO(StringBuilder errorMsg, DynamicObject payDetail,
        List<BankOfferExportErrorDTO> errorDTOS) {
        // Adds one error entry for the detail, carrying every message gathered so far in errorMsg.
        errorDTOS.add(new BankOfferExportErrorDTO(payDetail.getLong("id"), payDetail.getString("empnumber"), errorMsg.toString()));
    }

    /**
     * 发放币别与模板币别不一致（模板未指定币别时不校验）
     */
    public static boolean isNotSamePayCurrency(DynamicObject currency, DynamicObject payCurrency,
        DynamicObject payDetail, List<BankOfferExportErrorDTO> errorDTOS) {
        // No template currency means no check; a null pay currency or a different id adds an error
        // and returns true.
        if (currency == null || payCurrency != null && currency.getLong("id") == payCurrency.getLong("id")) {
            return false;
        }
        errorDTOS.add(new BankOfferExportErrorDTO(payDetail.getLong("id"), payDetail.getString("empnumber"),
            ResManager.loadKDString("发放币别与报盘模板币别不一致。", "BankOfferHelper_18", "swc-hsas-business")));
        return true;
    }

    /**
     * 金额超过模板的单个金额上限
     */
    public static boolean isLargeLimitAmount(BigDecimal limitAmount, BigDecimal payAmount, DynamicObject payDetail,
        List<BankOfferExportErrorDTO> errorDTOS) {
        // A missing limit or amount skips the check, and an amount equal to the limit passes.
        if (limitAmount == null || payAmount == null || payAmount.compareTo(limitAmount) <= 0) {
            return false;
        }
        errorDTOS.add(new BankOfferExportErrorDTO(payDetail.getLong("id"), payDetail.getString("empnumber"),
            ResManager.loadKDString("收款金额超过报盘模板的单个金额上限。", "BankOfferHelper_19", "swc-hsas-business")));
        return true;
    }

    /**
     * 累加引出进度
     */
    public static synchronized void updateBankOfferProgressInfo(ISWCAppCache cache, int num, int errorNum) {
        // The class lock makes each read, add and write of both counters one step for callers in
        // this process; a missing counter starts from 0.
        Integer finish = cache.get(PROGRESS_FINISH, Integer.class);
        Integer error = cache.get(PROGRESS_ERROR, Integer.class);
        cache.put(PROGRESS_FINISH, (finish == null ? 0 : finish) + num);
        cache.put(PROGRESS_ERROR, (error == null ? 0 : error) + errorNum);
    }

    /**
     * 工作簿上传到附件服务，返回下载地址
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole workbook is written to memory before upload, and ".xlsx" is appended to the
        // given name.
        wb.write(out);
        fileName += ".xlsx";
        RequestContext requestContext = RequestContext.get();
        // A random UUID in the attachment path keeps uploads with the same file name apart; the
        // full download URL of the upload is returned.
        String path = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
            UUID.randomUUID().toString(), fileName);
        String url = FileServiceFactory.getAttachmentFileService()
            .upload(new FileItem(fileName, path, new ByteArrayInputStream(out.toByteArray())));
        return UrlService.getAttachmentFullUrl(url);
    }
}
