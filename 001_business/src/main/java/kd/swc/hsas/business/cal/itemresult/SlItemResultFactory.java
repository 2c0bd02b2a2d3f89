/*
 * Builds salary item DTOs from rows the caller passes in, not from rows loaded by id. Items named
 * in the calculation rule are reserved first so the output follows the rule's order. Unsegmented
 * rows then become parent DTOs with the task period, and segment rows are attached as children
 * with their own dates and a rounded proportion. Rule items that have no result row are dropped at
 * the end.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;

/**
 * 薪资项目结果：每个项目一行（按计算规则中项目的顺序），分段计算时各分段为其子行
 */
public class SlItemResultFactory extends AbstractItemResultFactory {
    private final DynamicObjectCollection salaryItemResults;
    private final DynamicObject calRule;
    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;
    private final Map<Long, Integer> proportionScaleMap;
    /**
     * Stays null until setIsCalResult is called, and toDTO treats null as a calculation result.
     */
    private String isCalResult;

    public SlItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency,
        DynamicObjectCollection salaryItemResults, DynamicObject calRule, Map<Long, Integer> dataPrecisionMap, Date startDate,
        Date endDate, Map<Long, Integer> proportionScaleMap) {
        super(calTableId, isProration, calCurrency);
        this.salaryItemResults = salaryItemResults;
        this.calRule = calRule;
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
        this.proportionScaleMap = proportionScaleMap;
    }

    /**
     * 是否为核算结果；非核算结果不展示数据来源
     */
    public void setIsCalResult(String isCalResult) {
        this.isCalResult = isCalResult;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        Map<Long, StItemResultDTO> items = new LinkedHashMap<>(16);
        if (calRule != null) {
            for (DynamicObject ruleItem : calRule.getDynamicObjectCollection("calruleitementry")) {
                // Null placeholders fix the order. An unsegmented row for an item outside the rule
                // is appended after the rule's items.
                items.put(ruleItem.getLong("salaryitem.id"), null);
            }
        }
        List<DynamicObject> children = new ArrayList<>(8);
        for (DynamicObject row : salaryItemResults) {
            // Segment rows are set aside and attached only after every parent exists, so their
            // position in the input does not matter.
            if (row.getInt("slprorationindex") != 0) {
                children.add(row);
                continue;
            }
            StItemResultDTO dto = toDTO(row, dataTypeMap);
            dto.setStartDate(startDate);
            dto.setEndDate(endDate);
            items.put(dto.getItemId(), dto);
        }
        for (DynamicObject row : children) {
            // A segment is dropped when its item has no unsegmented row, and every segment is
            // dropped when proration is off.
            StItemResultDTO parent = items.get(row.getLong("salaryitem.id"));
            if (parent == null || skip(row.getInt("slprorationindex"))) {
                continue;
            }
            StItemResultDTO child = toDTO(row, dataTypeMap);
            child.setStartDate(row.getDate("slstartdate"));
            child.setEndDate(row.getDate("slenddate"));
            // Proportion scale is looked up by salary item id and defaults to two; for example,
            // 0.33333 becomes 0.33.
            Integer scale = proportionScaleMap.get(child.getItemId());
            child.setProportion(row.getBigDecimal("proportion") == null ? null
                : row.getBigDecimal("proportion").setScale(scale == null ? 2 : scale, RoundingMode.HALF_UP).toPlainString());
            parent.getChildItemResultList().add(child);
        }
        List<BaseItemResultDTO> result = new ArrayList<>(items.size());
        // Removes the placeholders of rule items that had no unsegmented row.
        items.values().stream().filter(dto -> dto != null).forEach(result::add);
        return result;
    }

    private StItemResultDTO toDTO(DynamicObject row, Map<Long, String> dataTypeMap) {
        StItemResultDTO dto = new StItemResultDTO();
        dto.setEntryId(row.getLong("id"));
        dto.setItemId(row.getLong("salaryitem.id"));
        String showType = dataTypeMap.get(row.getLong("salaryitem.datatype.id"));
        dto.setDataType(showType);
        dto.setItemResult(format(row, showType, dataPrecisionMap.get(row.getLong("salaryitem.dataprecision.id"))));
        dto.setProrationIndex(row.getInt("slprorationindex"));
        // Only the strings "false" and "0" hide the data source; null or any other value shows it.
        if (!"false".equals(isCalResult) && !"0".equals(isCalResult)) {
            dto.setDataSource(row.getString("datasource"));
        }
        return dto;
    }
}
