/*
 * Serves the hold-detail pages with three things: payout item precision lookup, HALF_UP rounding,
 * and attachment handling. Attachments are bos_attachment rows tied to hold bills by formid
 * hsas_onholdbill and interid. uploadFiles saves one such row per uploaded URL against the first
 * selected bill, and getFileUrls reads rows back by the same formid and bill ids. Both sides must
 * therefore use the same form id. getEncodedUrl percent-encodes only the file name part of a
 * stored URL.
 */
package kd.swc.hsas.business.onhold.helper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 停缓发明细帮助类：发放项目精度、附件
 */
public class OnHoldDetailHelper {
    private static final String ATTACHMENT = "bos_attachment";

    /**
     * 发放项目id -> 其数据精度（无精度时为 null）
     */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Set<Long> salaryItemIds) {
        // Map keys are id strings, not Longs, so lookups need String.valueOf(id). An item without
        // a precision maps to null.
        Map<String, DynamicObject> map = new HashMap<>(salaryItemIds.size());
        DynamicObject[] items = new SWCDataServiceHelper("hsbs_salaryitem").query("id,dataprecision.scale",
            new QFilter("id", "in", salaryItemIds).toArray());
        for (DynamicObject item : items) {
            map.put(item.getString("id"), item.getDynamicObject("dataprecision"));
        }
        return map;
    }

    public static BigDecimal getScaleFormatValue(BigDecimal value, int scale) {
        // Ties round away from zero. At scale 2, 2.345 becomes 2.35 and -2.345 becomes -2.35.
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    public static List<String> getFileUrls(List<Long> onHoldIds) {
        List<String> urls = new ArrayList<>(onHoldIds.size());
        // Attachments match when their formid is the hold bill form and their interid is one of
        // the given bill ids.
        QFilter filter = new QFilter("formid", "=", "hsas_onholdbill").and("interid", "in", onHoldIds);
        for (DynamicObject file : new SWCDataServiceHelper(ATTACHMENT).queryOriginalCollection("url", filter.toArray())) {
            urls.add(file.getString("url"));
        }
        return urls;
    }

    /**
     * 文件名编码后的地址
     */
    public static String getEncodedUrl(String url) {
        // Only the text after the last slash is encoded. URLEncoder writes spaces as "+", which is
        // replaced by %20, so "/files/pay slip.pdf" becomes "/files/pay%20slip.pdf". Without a
        // slash the index is 0 and the whole string is encoded.
        int index = url.lastIndexOf('/') + 1;
        try {
            return url.substring(0, index) + URLEncoder.encode(url.substring(index), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 上传的附件挂到列表选中的停缓发单上
     */
    public static void uploadFiles(UploadEvent evt, IListView listView) {
        // Attachments go to the first selected row only, so the list must have a selection.
        Object billId = listView.getSelectedRows().get(0).getPrimaryKeyValue();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ATTACHMENT);
        for (Object url : evt.getUrls()) {
            DynamicObject file = helper.generateEmptyDynamicObject();
            file.set("formid", "hsas_onholdbill");
            file.set("interid", billId);
            file.set("url", url);
            // The stored name is the raw text after the last slash of the URL.
            file.set("name", String.valueOf(url).substring(String.valueOf(url).lastIndexOf('/') + 1));
            helper.saveOne(file);
        }
    }
}
