/*
 * Builds accumulator result DTOs for one calculation person on one task, using two queries. The
 * first collects the accresult ids linked to the person in hsas_accdetails; the second loads those
 * results ordered by accumulator id. Each value is rounded half-up to the currency's amount
 * precision and carries the result's start and end dates.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加器结果：本次核算关联（hsas_accdetails）的核算人员累加结果
 */
public class AccDataResultFactory extends AbstractItemResultFactory {
    private final Long calPersonId;
    private final DynamicObject calPerson;

    public AccDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency, Long calPersonId,
        DynamicObject calPerson) {
        super(calTableId, isProration, calCurrency);
        this.calPersonId = calPersonId;
        this.calPerson = calPerson;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // The task id is read from the calPerson record while the person id comes from
        // calPersonId, so both must refer to the same person.
        QFilter filter = new QFilter("caltask.id", "=", calPerson.getLong("caltask.id")).and("calpersonid", "=", calPersonId);
        List<Long> accResultIds = new ArrayList<>(8);
        for (DynamicObject accDetail : new SWCDataServiceHelper("hsas_accdetails").queryOriginalCollection("accresult.id",
            new QFilter[] {filter})) {
            accResultIds.add(accDetail.getLong("accresult.id"));
        }
        // Precision defaults to two decimals when there is no currency; a result of 3.456 then
        // shows as 3.46.
        int scale = calCurrency == null ? 2 : calCurrency.getInt("amtprecision");
        List<BaseItemResultDTO> result = new ArrayList<>(accResultIds.size());
        for (DynamicObject accResult : new SWCDataServiceHelper("hsas_accresult").queryOriginalCollection(
            "acc.id,resultvalue,startdate,enddate", new QFilter[] {new QFilter("id", "in", accResultIds)}, "acc.id")) {
            AccItemResultDTO dto = new AccItemResultDTO();
            dto.setItemId(accResult.getLong("acc.id"));
            // A null result value shows as an empty string, not zero.
            dto.setItemResult(accResult.getBigDecimal("resultvalue") == null ? ""
                : accResult.getBigDecimal("resultvalue").setScale(scale, RoundingMode.HALF_UP).toPlainString());
            dto.setStartDate(accResult.getDate("startdate"));
            dto.setEndDate(accResult.getDate("enddate"));
            result.add(dto);
        }
        return result;
    }
}
