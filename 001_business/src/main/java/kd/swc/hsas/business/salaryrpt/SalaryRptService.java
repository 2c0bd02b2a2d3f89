/*
 * Data access for salary report display schemes and display settings. copyDisplayScheme loads a
 * scheme and copies every property except id, including entry rows at any depth, into a new
 * object. It then saves that object with sourceid and formid set. The other methods read the
 * current user's default scheme or display setting, a scheme by id, and two report metadata
 * objects from RptDisplayService. Both metadata objects are cached in the page cache as JSON keyed
 * by form id, so later reads on the page return freshly parsed copies.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.report.RptDisplayService;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资报表服务
 */
public class SalaryRptService {

    /**
     * 复制报表显示方案供指定表单使用，副本的来源方案为原方案
     */
    public static DynamicObject copyDisplayScheme(Long schemeId, String formId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        DynamicObject source = helper.loadSingle(schemeId);
        DynamicObject copy = helper.generateEmptyDynamicObject();
        copyValues(source, copy);
        copy.set("sourceid", schemeId);
        copy.set("formid", formId);
        helper.saveOne(copy);
        return copy;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(p.getName());
            // id is skipped at every nesting level, so the source's ids are never written onto the
            // copy or its rows.
            if ("id".equals(p.getName())) {
                continue;
            }
            // Entry collections are copied row by row into new rows of the target's collection,
            // recursing so nested entries are copied too. Other values, including referenced
            // objects, are set as they are.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew());
                }
            } else {
                target.set(p.getName(), value);
            }
        }
    }

    /**
     * 报表的默认显示方案（当前用户的）
     */
    public static DynamicObject queryDefaultScheme(String formId) {
        QFilter filter = new QFilter("reportformid", "=", formId);
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        // Defaults are filtered by creator, so each user gets only the scheme they marked as
        // default.
        filter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        return new SWCDataServiceHelper("hsas_salaryrptdisplayschm").queryOne("id", new QFilter[] {filter});
    }

    public static DynamicObject queryRptDisplaySchemeObj(long schemeId) {
        return new SWCDataServiceHelper("hsas_salaryrptdisplayschm").queryOne(schemeId);
    }

    /**
     * 报表类型（取数实体、权限实体），页面内缓存
     */
    public static RptTypeVo getRptTypeVo(IPageCache pageCache, String formId) {
        // The key includes the form id, so several reports on one page are cached separately.
        String cached = pageCache.get("rpttypevo_" + formId);
        if (cached != null) {
            return JSON.parseObject(cached, RptTypeVo.class);
        }
        RptTypeVo rptTypeVo = RptDisplayService.getRptTypeVo(formId);
        pageCache.put("rpttypevo_" + formId, JSON.toJSONString(rptTypeVo));
        return rptTypeVo;
    }

    /**
     * 更多筛选条件页签的字段节点，页面内缓存
     */
    public static List<RptShowNodeVo> getMoreFilterNodes(IPageCache pageCache, String formId) {
        String cached = pageCache.get("morefilternodes_" + formId);
        if (cached != null) {
            return JSON.parseArray(cached, RptShowNodeVo.class);
        }
        List<RptShowNodeVo> nodes = RptDisplayService.getMoreFilterNodes(formId);
        pageCache.put("morefilternodes_" + formId, JSON.toJSONString(nodes));
        return nodes;
    }

    /**
     * 当前用户对该类型报表的显示设置（是否显示合计、小计类型），未设置时为空
     */
    public static Map<String, Object> getDisplaySetting(IFormView view, String rptType) {
        Map<String, Object> setting = new HashMap<>(4);
        QFilter filter = new QFilter("reporttype", "=", rptType);
        filter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        DynamicObject setObj = new SWCDataServiceHelper("hsas_salaryrptdisset")
            .queryOne("isshowtotal,sumtype", new QFilter[] {filter});
        // With no saved setting the map is returned empty, so callers must allow for missing
        // isshowtotal and sumtype keys.
        if (setObj != null) {
            setting.put("isshowtotal", setObj.getBoolean("isshowtotal"));
            setting.put("sumtype", setObj.getInt("sumtype"));
        }
        return setting;
    }
}
