/*
 * Takes the target ids from a cache region picked by entity name and page id, then loads those
 * records. It sets either the new end date or an audit status with a reason on each one, and saves
 * them inside the operation's transaction. beginOperationTransaction fills doneIds, and
 * afterExecuteOperationTransaction then narrows the success ids to that list, so the two calls
 * share this instance's state in that order.
 */
package kd.swc.hsas.business.bizdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Server side of reject, abandon and update end date: acts on the ids the list page put in its app cache region.
 */
public class BizDataOpServicePlugin extends AbstractOperationServicePlugIn {
    /** Audit status of rejected data. */
    public static final String REJECTED = "D";
    /** Audit status of abandoned data. */
    public static final String ABANDONED = "E";
    /**
     * Holds the primary keys saved by this operation. It stays empty when no cached ids are found,
     * and the later narrowing then clears every success id.
     */
    private final List<Object> doneIds = new ArrayList<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities().length == 0) {
            return;
        }
        String entity = e.getDataEntities()[0].getDynamicObjectType().getName();
        // The page id suffix gives each list page its own region, so two open pages keep separate
        // selections.
        ISWCAppCache appCache = SWCAppCache.get(("hsas_bizdatarecord".equals(entity)
            ? "hsas_bizdatarecord_cache_key" : "hsas_bizdata_cache_key") + getOption().getVariableValue("pageId", ""));
        String key = e.getOperationKey();
        // Any key other than reject or abandon reads the end-date list.
        String idKey = "donothing_reject".equals(key) ? "rejectIdList"
            : "donothing_abandon".equals(key) ? "abandonIdList" : "updateBsledIdList";
        Collection<?> ids = appCache.get(idKey, Collection.class);
        // With no cached list, nothing is loaded or saved.
        if (ids == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        DynamicObject[] objs = helper.query("", new QFilter[] {new QFilter("id", "in", ids)});
        Date updateBsled = appCache.get("updatebsled", Date.class);
        for (DynamicObject obj : objs) {
            if ("donothing_updatebsled".equals(key)) {
                obj.set("bsled", updateBsled);
            } else {
                // Outside the end-date case, reject maps to D and every other key maps to E.
                obj.set("auditstatus", "donothing_reject".equals(key) ? REJECTED : ABANDONED);
                obj.set("opreason", getOption().getVariableValue("opreason", null));
            }
            doneIds.add(obj.getPkValue());
        }
        helper.save(objs);
        // The list is dropped only after the save; the updatebsled date stays in the cache.
        appCache.remove(idKey);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the ids actually saved above count as successful.
        getOperationResult().getSuccessPkIds().retainAll(doneIds);
    }
}
