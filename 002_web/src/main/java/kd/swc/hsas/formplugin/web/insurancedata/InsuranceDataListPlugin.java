/*
 * Lists the insurance data records of one dataId and shows an item name and a value for each,
 * looked up outside the list query. A fast search sends its filters to the sitbs ISITBSService to
 * get matching insurance item IDs and caches them. setFilter then turns those IDs into an
 * insuranceitem filter alongside the dataId filter. beforeCreateListColumns adds a value column.
 * For each page, beforePackageData queries hsas_insurancedataview in one batch, asks the service
 * for item names and fills two maps keyed by row id, which packageData then uses to format the
 * name and value cells.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class InsuranceDataListPlugin extends SWCDataBaseList {
    /**
     * Built per page by beforePackageData and read by packageData, keyed by row id; while still
     * null, packageData leaves the cell unformatted.
     */
    private Map<Long, String> insuranceValueMap;
    private Map<Long, String> insuranceNameMap;

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        List<QFilter> fastQFilters = args.getFastQFilters();
        List<Long> itemIds =
            (List<Long>) SWCMServiceUtils.invokeSITService("sitbs", "ISITBSService",
                "getInsuranceItemIdsByFilters", new Object[] { fastQFilters });
        // Stored as JSON in the page cache so that setFilter, which runs in a later call, can read
        // the item IDs.
        this.getPageCache().put("searchItemIds", JSON.toJSONString(itemIds));
        // Clearing the fast filters stops them from being applied to this list directly; the item
        // ID filter built in setFilter takes their place.
        args.getFastQFilters().clear();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListColumn col = new ListColumn();
        col.setCaption(ResManager.getLocaleString("值", "InsuranceDataListPlugin_0", "swc-hsas-formplugin"));
        // The key value is what packageData matches to fill this column.
        col.setKey("value");
        col.setListFieldKey("value");
        col.setFieldName("value");
        args.getListColumns().add(col);
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection dynamicObjects = e.getPageData();
        // 批量查询，提高效率
        List<Long> ids = dynamicObjects.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedataview");
        DynamicObjectCollection dbObjs = helper.queryOriginalCollection(
            "id,insuranceitem,numvalue,amountvalue,isnull,currency,storagetype", new QFilter("id", "in", ids).toArray());
        // If a row id appears twice, the merge function keeps the first record.
        Map<Long, DynamicObject> objMap = dbObjs.stream().collect(Collectors.toMap(row -> row.getLong("id"),
            row -> row, (x, y) -> x));
        List<Long> insuranceitemIds = dbObjs.stream().map(row -> row.getLong("insuranceitem")).collect(Collectors.toList());
        Map<Long, Map<String, String>> reslutMap = (Map<Long, Map<String, String>>)SWCMServiceUtils
            .invokeSITService("sitbs", "ISITBSService",
            "getInsuranceItemByIds", new Object[] { insuranceitemIds });
        Map<Long, String> insuranceNameMap = new HashMap<>(ids.size());
        Map<Long, String> insuranceValueMap = new HashMap<>(ids.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            DynamicObject dbObj = objMap.get(id);
            long insuranceitemId = dbObj.getLong("insuranceitem");
            String insuranceitemname = reslutMap.get(insuranceitemId).get("insuranceitemname");
            insuranceNameMap.put(id, insuranceitemname);

            String storagetype = dbObj.getString("storagetype");
            boolean isnull = dbObj.getBoolean("isnull");
            BigDecimal numvalue;
            // A storagetype of number reads numvalue; any other value, null included, reads
            // amountvalue.
            if (SWCStringUtils.equals("number", storagetype)) {
                numvalue = dbObj.getBigDecimal("numvalue");
            } else {
                numvalue = dbObj.getBigDecimal("amountvalue");
            }
            // A row marked isnull or with no amount gets no entry, so its value cell is formatted
            // as null.
            if (numvalue != null && !isnull) {
                // Trailing zeros are dropped without scientific notation: 12.500 gives 12.5 and
                // 100.00 gives 100.
                insuranceValueMap.put(id, numvalue.stripTrailingZeros().toPlainString());

            }
        }
        // Both maps are swapped in only after the loop, replacing the previous page's maps.
        this.insuranceNameMap = insuranceNameMap;
        this.insuranceValueMap = insuranceValueMap;

    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("name".equals(columnDesc.getFieldKey())) {
            Long id = e.getRowData().getLong("id");
            if (insuranceNameMap != null) {
                e.setFormatValue(insuranceNameMap.get(id));
            }
        } else if ("value".equals(columnDesc.getFieldKey())) {
            Long id = e.getRowData().getLong("id");
            if (insuranceValueMap != null) {
                e.setFormatValue(insuranceValueMap.get(id));
            }

        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Every incoming filter is dropped, so the list shows only what the two custom filters
        // below allow.
        qFilters.clear();
        Long dataId = (Long)this.getView().getFormShowParameter().getCustomParam("dataId");
        e.addCustomQFilter(new QFilter("insurancedata","=",dataId));
        String searchItemIdsStr = getPageCache().get("searchItemIds");
        // With no cached search, rows are limited only by dataId; a later search overwrites the
        // cached IDs.
        if (SWCStringUtils.isNotEmpty(searchItemIdsStr)) {
            List<Long> itemIds = JSON.parseArray(searchItemIdsStr, Long.class);
            e.addCustomQFilter(new QFilter("insuranceitem", "in", itemIds));
        }

    }

}
