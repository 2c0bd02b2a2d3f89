/*
 * Builds special item DTOs from the spentry rows of a calculation result, skipping segment rows
 * when proration is off. Values are formatted with the precision looked up from each row's
 * precision id. Segment rows take their dates from the row, while the unsegmented row takes the
 * period given to the constructor.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;

/**
 * 特殊项目结果（核算结果的 spentry）；未分段的结果取核算任务的期间
 */
public class SpItemResultFactory extends AbstractItemResultFactory {
    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;

    public SpItemResultFactory(Long calTableId, Boolean isProration, Map<Long, Integer> dataPrecisionMap,
        DynamicObject calCurrency, Date startDate, Date endDate) {
        super(calTableId, isProration, calCurrency);
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(8);
        for (DynamicObject row : loadEntry("spentry")) {
            int prorationIndex = row.getInt("prorationindex");
            if (skip(prorationIndex)) {
                continue;
            }
            OtherItemResultDTO dto = new OtherItemResultDTO(OtherItemResultDTO.OtherItemEnum.SP);
            dto.setItemNumber(row.getString("itemnumber"));
            dto.setItemName(row.getString("itemname"));
            String showType = dataTypeMap.get(row.getLong("datatype.id"));
            dto.setDataType(showType);
            // A precision id missing from dataPrecisionMap gives null, which format turns into two
            // decimals for numbers.
            dto.setItemResult(format(row, showType, dataPrecisionMap.get(row.getLong("dataprecision.id"))));
            dto.setProrationIndex(prorationIndex);
            // For index 0 the row's own dates are not read at all; the constructor's start and end
            // are used instead.
            dto.setStartDate(prorationIndex == 0 ? startDate : row.getDate("startdate"));
            dto.setEndDate(prorationIndex == 0 ? endDate : row.getDate("enddate"));
            dto.setCalBlock(row.getString("calblock"));
            result.add(dto);
        }
        return result;
    }
}
