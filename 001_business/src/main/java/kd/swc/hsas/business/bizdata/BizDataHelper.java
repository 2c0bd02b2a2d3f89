package kd.swc.hsas.business.bizdata;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Business data (recurring, non-recurring and record) rules shared by the lists.
 */
public class BizDataHelper {
    /** Audit status "audited". */
    public static final String AUDITED = "C";
    /** Data source "front-end reporting". */
    public static final String SOURCE_FRONT = "1";
    /** Usage-count option "unused"; any other option means used at least once. */
    public static final String USAGE_UNUSED = "0";
    /** Month/year option "this month"; "year" means this year. */
    public static final String MONTH = "month";
    /**
     * checkUpdateBsledIsOverlap reads id, bsed and bsled from objects queried with these fields.
     */
    private static final String FIELDS = "id,salaryfile,bizitem,bsed,bsled,auditstatus";

    public QFilter buildUsageCountOptionFilter(Object value) {
        // The option may arrive as a collection, and only its first element counts. "0" filters
        // unused data. Anything else, including null or an empty collection printed as "[]",
        // filters data used at least once.
        String option = String.valueOf(first(value));
        return USAGE_UNUSED.equals(option) ? new QFilter("usagecount", "=", 0) : new QFilter("usagecount", ">", 0);
    }

    /**
     * Recurring data effective at some time in the current month or year; other data by its creation date.
     */
    public QFilter buildMonthAndYearsFilter(Object value, Boolean isRecur) {
        LocalDate today = LocalDate.now();
        // "month" covers the first of this month up to, but not including, the first of next
        // month. Any other option covers the whole current year.
        LocalDate start = MONTH.equals(String.valueOf(first(value))) ? today.withDayOfMonth(1) : today.withDayOfYear(1);
        LocalDate end = MONTH.equals(String.valueOf(first(value))) ? start.plusMonths(1) : start.plusYears(1);
        // Period bounds are midnight in the server's default time zone.
        Date from = Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date to = Date.from(end.atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (!Boolean.TRUE.equals(isRecur)) {
            return new QFilter("createtime", ">=", from).and("createtime", "<", to);
        }
        // Recurring data counts when it starts before the period ends, and it either ends on or
        // after the period start or has no end date.
        QFilter open = new QFilter("bsled", ">=", from).or(QFilter.isNull("bsled"));
        return new QFilter("bsed", "<", to).and(open);
    }

    private static Object first(Object value) {
        return value instanceof Collection && !((Collection<?>) value).isEmpty() ? ((Collection<?>) value).iterator().next()
            : value;
    }

    /** The selected data that may be rejected: reported from the front end, never used, audited. */
    public List<Long> filterRejectIdList(ListSelectedRowCollection selectedRows, SWCDataServiceHelper helper) {
        // Primary keys must be Long values. The cast throws for any other type.
        List<Long> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        // Only selected ids that also meet all three conditions are returned. The others are left
        // out without notice.
        QFilter filter = new QFilter("id", "in", ids).and("datasource", "=", SOURCE_FRONT)
            .and("usagecount", "=", 0).and("auditstatus", "=", AUDITED);
        return getBizDataIdList(helper, filter);
    }

    public List<Long> getBizDataIdList(SWCDataServiceHelper helper, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject obj : helper.query("id", new QFilter[] {filter})) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }

    public DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, QFilter filter) {
        return helper.query(FIELDS, new QFilter[] {filter});
    }

    /** Orders by salary file, item, then effective date. */
    public void sortListData(List<DynamicObject> bizDataList) {
        // Data with a null effective date sorts first within its file and item.
        bizDataList.sort(Comparator.comparingLong((DynamicObject o) -> o.getLong("salaryfile.id"))
            .thenComparingLong(o -> o.getLong("bizitem.id")).thenComparing(o -> o.getDate("bsed"),
                Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    /**
     * Splits sorted data into rounds that can be audited one after another: round n holds the n-th datum of
     * each salary file and item, so one round means no file and item was chosen twice.
     */
    public List<List<DynamicObject>> getSamePersonSameItemBizDatas(List<DynamicObject> sortedList) {
        Map<String, Integer> seen = new LinkedHashMap<>();
        List<List<DynamicObject>> rounds = new ArrayList<>();
        for (DynamicObject obj : sortedList) {
            String key = obj.getLong("salaryfile.id") + "_" + obj.getLong("bizitem.id");
            // merge returns the new count, so the first datum of a file and item goes to round 0.
            // Three data of the same pair land in rounds 0, 1 and 2. A round index exceeds the
            // current list size by at most one, so adding one list is enough.
            int round = seen.merge(key, 1, Integer::sum) - 1;
            if (rounds.size() <= round) {
                rounds.add(new ArrayList<>());
            }
            rounds.get(round).add(obj);
        }
        return rounds;
    }

    /** The existing data of the salary files and items, by salary file and item. */
    public Table<Long, Long, Set<DynamicObject>> checkBizDateUpdateBsledFailTable(SWCDataServiceHelper helper,
        Set<Long> salaryFileIds, Set<Long> bizItemIds) {
        Table<Long, Long, Set<DynamicObject>> table = HashBasedTable.create();
        // Files and items are filtered separately, so every file in the set is paired with every
        // item in the set.
        QFilter filter = new QFilter("salaryfile", "in", salaryFileIds).and("bizitem", "in", bizItemIds);
        for (DynamicObject obj : helper.query(FIELDS, new QFilter[] {filter})) {
            Long salaryFileId = obj.getLong("salaryfile.id");
            Long bizItemId = obj.getLong("bizitem.id");
            if (!table.contains(salaryFileId, bizItemId)) {
                table.put(salaryFileId, bizItemId, new HashSet<>());
            }
            table.get(salaryFileId, bizItemId).add(obj);
        }
        return table;
    }

    /** Whether the datum may end on the new date: no other datum of its file and item overlaps [bsed, bsled]. */
    public boolean checkUpdateBsledIsOverlap(long updateId, Date updateBsled, Date bsed, Set<DynamicObject> others) {
        // With no data for the file and item, there is nothing to overlap.
        if (others == null) {
            return true;
        }
        for (DynamicObject other : others) {
            // The datum being updated is not compared with itself.
            if (other.getLong("id") == updateId) {
                continue;
            }
            Date otherBsled = other.getDate("bsled");
            // Bounds are inclusive, and an open end never ends. Another datum that ends on the
            // same day this one starts counts as overlapping.
            if (other.getDate("bsed").compareTo(updateBsled) <= 0 && (otherBsled == null || otherBsled.compareTo(bsed) >= 0)) {
                return false;
            }
        }
        return true;
    }
}
