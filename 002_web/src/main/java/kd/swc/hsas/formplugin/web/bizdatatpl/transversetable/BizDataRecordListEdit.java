/*
 * After data is bound, embeds a hsas_bizdatarecord list in the listpanel container and forwards
 * its filter params. When a bizitemgroup param is given, it sets that value on the model and
 * stores it in the app cache under a key built from the list's page id.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 业务数据录入记录：按参数 bizitemgroup 设置业务数据模板，内嵌录入记录列表（hsas_bizdatarecord），
 * 列表按其页面 id 从应用缓存 bizdatagroupcacheid 取模板 id
 */
public class BizDataRecordListEdit extends SWCDataBaseEdit {

    private static final String BIZITEMGROUP = "bizitemgroup";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        Object bizItemGroupId = showParameter.getCustomParam(BIZITEMGROUP);
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_list");
        listParameter.setBillFormId("hsas_bizdatarecord");
        listParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listParameter.getOpenStyle().setTargetKey("listpanel");
        // The page id is derived from this view's id, so the cache key written below is the same
        // one the embedded list can rebuild from its own page id.
        listParameter.setPageId(getView().getPageId() + "_hsas_bizdatarecord");
        // 列表按这两个参数过滤档案和录入记录
        for (String key : new String[] {"salaryFileId", "bizDataRecordIds"}) {
            if (showParameter.getCustomParam(key) != null) {
                listParameter.setCustomParam(key, showParameter.getCustomParam(key));
            }
        }
        // The template id is cached before showForm, so it is already present when the list opens;
        // a bizitemgroup param that is not numeric fails the Number cast.
        if (bizItemGroupId != null) {
            getModel().setValue(BIZITEMGROUP, bizItemGroupId);
            SWCAppCache.get("bizdatagroupcacheid").put(listParameter.getPageId() + "_cachegroupid",
                ((Number) bizItemGroupId).longValue());
        }
        getView().showForm(listParameter);
    }
}
