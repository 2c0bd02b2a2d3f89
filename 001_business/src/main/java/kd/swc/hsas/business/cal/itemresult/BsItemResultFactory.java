/*
 * Builds business data item DTOs from the bsentry rows of a calculation result, one per row,
 * dropping segment rows unless proration is on. Each DTO carries the business item id and the
 * display type found through the item's data type. It also holds the formatted value, the segment
 * index and dates, and the calculation block.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;

/**
 * 业务数据项目结果（核算结果的 bsentry）
 */
public class BsItemResultFactory extends AbstractItemResultFactory {

    public BsItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(8);
        for (DynamicObject row : loadEntry("bsentry")) {
            if (skip(row.getInt("prorationindex"))) {
                continue;
            }
            BsItemResultDTO dto = new BsItemResultDTO();
            dto.setItemId(row.getLong("bizitem.id"));
            String showType = dataTypeMap.get(row.getLong("bizitem.datatype.id"));
            dto.setDataType(showType);
            // No precision is passed, so numeric values use the default of two decimals.
            dto.setItemResult(format(row, showType, null));
            dto.setProrationIndex(row.getInt("prorationindex"));
            dto.setStartDate(row.getDate("startdate"));
            dto.setEndDate(row.getDate("enddate"));
            dto.setCalBlock(row.getString("calblock"));
            result.add(dto);
        }
        return result;
    }
}
