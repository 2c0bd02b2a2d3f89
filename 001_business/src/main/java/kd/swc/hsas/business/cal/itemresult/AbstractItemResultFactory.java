/*
 * Base for the item result factories; each subclass turns one kind of item result into DTOs using
 * the helpers here. loadEntry reads a named entry from the calculation result whose id is
 * calTableId. skip hides proration segments unless proration is on. format renders one row's value
 * by display type, rounding amounts by currency precision and rounding type.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算结果（hsas_caltable）中一类项目结果的构建：按数据类型的显示方式格式化结果值
 */
public abstract class AbstractItemResultFactory {
    protected final Long calTableId;
    protected final boolean isProration;
    protected final DynamicObject calCurrency;

    protected AbstractItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        this.calTableId = calTableId;
        // A null isProration counts as false.
        this.isProration = Boolean.TRUE.equals(isProration);
        this.calCurrency = calCurrency;
    }

    /**
     * @param dataTypeMap 数据类型id -> 显示方式（amount 金额、num 数值、date 日期、text 文本）
     */
    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    protected DynamicObjectCollection loadEntry(String entryKey) {
        // The whole result record is queried on each call. A missing record yields an empty
        // collection, so the subclass simply produces no DTOs.
        DynamicObject calTable = new SWCDataServiceHelper("hsas_caltable").queryOne(calTableId);
        return calTable == null ? new DynamicObjectCollection() : calTable.getDynamicObjectCollection(entryKey);
    }

    /**
     * 非分段计算时不展示分段结果
     */
    protected boolean skip(int prorationIndex) {
        // Index 0 is the unsegmented row and is always kept; segment rows are kept only when
        // proration is on.
        return !isProration && prorationIndex != 0;
    }

    /**
     * 金额按币别精度和薪资项目的进位类型，数值按给定精度（默认2位），日期为 yyyy-MM-dd，其余取文本值；空值为空串
     */
    protected String format(DynamicObject row, String showType, Integer scale) {
        if (row.getBoolean("isnull")) {
            return "";
        }
        if ("amount".equals(showType)) {
            BigDecimal value = row.getBigDecimal("calamountvalue");
            // Without a currency, amounts use two decimals. For example, 12.345 with rounding type
            // 1020 becomes 12.34, and with 1030 becomes 12.35.
            int amtScale = calCurrency == null ? 2 : calCurrency.getInt("amtprecision");
            return value == null ? ""
                : value.setScale(amtScale, roundingMode(row.getLong("salaryitem.dataround.id"))).toPlainString();
        }
        if ("num".equals(showType)) {
            BigDecimal value = row.getBigDecimal("numvalue");
            return value == null ? "" : value.setScale(scale == null ? 2 : scale, RoundingMode.HALF_UP).toPlainString();
        }
        if ("date".equals(showType)) {
            return row.getDate("datevalue") == null ? "" : SWCDateTimeUtils.format(row.getDate("datevalue"), "yyyy-MM-dd");
        }
        // Any other display type falls back to the text value, including null from a missing
        // dataTypeMap entry.
        String text = row.getString("textvalue");
        return text == null ? "" : text;
    }

    /**
     * 进位类型 1010 四舍五入、1020 舍位、1030 进位，其余（含无进位类型）四舍五入，与核算结果表头的合计一致
     */
    protected static RoundingMode roundingMode(long dataRoundId) {
        if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        }
        return dataRoundId == 1030L ? RoundingMode.UP : RoundingMode.HALF_UP;
    }
}
