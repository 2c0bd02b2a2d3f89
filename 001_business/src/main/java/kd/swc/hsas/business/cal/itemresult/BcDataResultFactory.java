/*
 * Builds basic data result DTOs from the bcentry rows of a calculation result, skipping segment
 * rows when proration is off. For each row it looks up the referenced record by entity name and
 * id. The DTO is marked as an error when that record is gone or its number or name differs from
 * the stored one.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬基础数据结果（核算结果的 bcentry）：核算时引用的基础数据（实体 itementity 的 itemid）已被删除或编码、名称已被修改时为错误
 */
public class BcDataResultFactory extends AbstractItemResultFactory {

    public BcDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(8);
        for (DynamicObject row : loadEntry("bcentry")) {
            if (skip(row.getInt("prorationindex"))) {
                continue;
            }
            OtherItemResultDTO dto = new OtherItemResultDTO(OtherItemResultDTO.OtherItemEnum.BC);
            dto.setItemNumber(row.getString("itemnumber"));
            dto.setItemName(row.getString("itemname"));
            // Runs one query per row, against the entity named in that row's itementity field.
            DynamicObject item = new SWCDataServiceHelper(row.getString("itementity")).queryOriginalOne("number,name",
                row.getLong("itemid"));
            // The comparison is exact, so a change in letter case or spacing also counts as an
            // error.
            dto.setError(item == null || !dto.getItemNumber().equals(item.getString("number"))
                || !dto.getItemName().equals(item.getString("name")));
            String showType = dataTypeMap.get(row.getLong("datatype.id"));
            dto.setDataType(showType);
            // No precision is passed, so numeric values get the default of two decimals.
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
