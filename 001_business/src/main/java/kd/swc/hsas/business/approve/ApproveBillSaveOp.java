/*
 * During the save transaction, reads three id collections that the editing page stored in its app
 * cache under the page id. For bills whose template has a pay-detail view, the entry rows of the
 * persons marked for update are rebuilt with one row per pay detail. The person ids still on the
 * bill are then set to waiting for approval, and removed ones are set back to audited. Without a
 * pageId variable, neither rows nor statuses change.
 */
package kd.swc.hsas.business.approve;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 薪资审批单保存：按编辑页缓存的结果，为需要更新的核算人员生成发放明细分录，
 * 单据中的核算记录置为待审批，移出单据的置回已审核
 */
public class ApproveBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String pageId = getOption().getVariableValue("pageId", null);
        if (pageId == null) {
            return;
        }
        IAppCache appCache = AppCache.get(pageId);
        Collection<Long> updatePayDetailCalPersons = appCache.get("updatePayDetailCalPersons", Set.class);
        Collection<Object> deleteCalPersonIds = appCache.get("deleteCalTableIds", Collection.class);
        Collection<Long> entryCalPersonIds = appCache.get("entryCalTableIds", Collection.class);
        for (DynamicObject bill : e.getDataEntities()) {
            if (updatePayDetailCalPersons != null && !updatePayDetailCalPersons.isEmpty()
                && ApproveBillService.isPayDetail(bill.getDynamicObject("approvebilltplv"))) {
                setPayDetailRows(bill.getDynamicObjectCollection("calentryentity"), new HashSet<>(updatePayDetailCalPersons));
            }
        }
        // This runs after the rows are rebuilt; an id in both collections ends audited because the
        // second update overwrites the first.
        setCalStatus(entryCalPersonIds, CalStateEnum.WAIT_APPROVALED.getCode());
        setCalStatus(deleteCalPersonIds, CalStateEnum.AUDIT.getCode());
    }

    private void setPayDetailRows(DynamicObjectCollection rows, Set<Long> calPersonIds) {
        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(calPersonIds);
        DynamicObjectCollection kept = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows) {
            long calPersonId = row.getLong("calpersonid");
            Set<Long> payDetailIds = payDetails.get(calPersonId);
            // Rows of persons not marked for update, or with no pay details found, are kept as
            // they are.
            if (!calPersonIds.contains(calPersonId) || payDetailIds == null) {
                kept.add(row);
                continue;
            }
            // A person's pay-detail rows are added at that person's first row, and later rows are
            // dropped; e.g. person 7 with two rows and pay details {11, 12} ends with two rows,
            // with paydetailid 11 and 12 and both taking caltableid from the first row.
            if (kept.stream().anyMatch(r -> r.getLong("calpersonid") == calPersonId)) {
                continue;
            }
            // An empty pay-detail set adds nothing, so every row of that person disappears.
            for (Long payDetailId : payDetailIds) {
                DynamicObject newRow = kept.addNew();
                newRow.set("calpersonid", calPersonId);
                newRow.set("caltableid", row.getLong("caltableid"));
                newRow.set("paydetailid", payDetailId);
            }
        }
        rows.clear();
        // seq is renumbered from 1 in the new order, because dropped and added rows leave gaps.
        for (int i = 0; i < kept.size(); i++) {
            kept.get(i).set("seq", i + 1);
            rows.add(kept.get(i));
        }
    }

    private void setCalStatus(Collection<?> calPersonIds, String calStatus) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        // Converting through String accepts both Long and String ids; a value that is not a number
        // throws NumberFormatException.
        calPersonIds.forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = helper.query("id,calstatus", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("calstatus", calStatus);
        }
        helper.update(calPersons);
    }
}
