/*
 * Builds the query filters that limit salary approval bill templates by the user's view permission
 * or by one organization, and the filters for the report display schemes a template may reference.
 * It also writes change messages when a report scheme changes. getSourceSchemeIds collects the
 * source ids of the schemes a template already references, and getSchemeFilters uses them to keep
 * those originals out of the pick list. sendMsg finds the templates whose scheme entries hold
 * copies of the changed scheme and saves one unsolved message per matching entry.
 */
package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资审批单模板服务
 */
public class ApproveBillTplService {

    private static final String APP_ID = "/UHMBBGZQ65X";

    private static final String VIEW_PERM = "47150e89000000ac";

    /**
     * 当前用户有查看权限的组织创建的模板
     */
    public static List<QFilter> packageFilterForTpl(boolean includeShared) {
        List<QFilter> filters = new ArrayList<>(10);
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(APP_ID, "hsas_approvebilltpl", VIEW_PERM);
        // With permission on all organizations no filter is added, so the list comes back empty
        // and the template query is not narrowed.
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_approvebilltpl", permOrgs.getHasPermOrgs(),
                includeShared));
        }
        return filters;
    }

    /**
     * 指定组织可用的模板
     */
    public static List<QFilter> packageFilterForTpl(Long orgId, boolean includeShared) {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_approvebilltpl", orgId));
        return filters;
    }

    /**
     * 审批报表更新信息：只看有权限的模板的信息
     */
    public static QFilter packageTplFilterForSchemeMsg() {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(APP_ID, "hsas_approvebilltpl", VIEW_PERM);
        // Full permission still yields a filter, one that keeps only messages tied to some
        // template, because this method returns a single QFilter rather than a list.
        if (permOrgs.hasAllOrgPerm()) {
            return new QFilter("approvebilltpl", "is not null", null);
        }
        // Otherwise only messages whose template was created by one of the permitted organizations
        // pass.
        return new QFilter("approvebilltpl.createorg", "in", permOrgs.getHasPermOrgs());
    }

    /**
     * 模板视图已引用的报表显示方案的来源方案
     */
    public static List<Long> getSourceSchemeIds(DynamicObjectCollection schemeEntryEntity) {
        List<Long> sourceSchemeIds = new ArrayList<>(10);
        for (DynamicObject schemeDy : schemeEntryEntity) {
            DynamicObject reportScheme = schemeDy.getDynamicObject("reportscheme");
            // A sourceid of 0 marks an original scheme rather than a copy, so originals and empty
            // rows add nothing; duplicate source ids are kept.
            if (reportScheme != null && reportScheme.getLong("sourceid") != 0L) {
                sourceSchemeIds.add(reportScheme.getLong("sourceid"));
            }
        }
        return sourceSchemeIds;
    }

    /**
     * 可引用的报表显示方案：引用报表对应类型的原始方案，已引用的除外；未选引用报表时不打开
     */
    public static List<QFilter> getSchemeFilters(ListShowParameter showParameter, IFormView view, String referReport,
        List<Long> sourceSchemeIds) {
        // Returning null after the tip tells the caller not to open the scheme list.
        if (referReport == null || referReport.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择引用报表。", "ApproveBillTplService_0",
                "swc-hsas-business", new Object[0]));
            return null;
        }
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("rpttype", "=", referReport));
        // Only original schemes (sourceid 0) of the chosen report type are offered, minus the ones
        // whose copies the template already uses.
        filters.add(new QFilter("sourceid", "=", 0L));
        filters.add(new QFilter("id", "not in", sourceSchemeIds));
        return filters;
    }

    /**
     * 报表显示方案变更后，给引用了该方案（的副本）的审批单模板发更新信息
     */
    public static void sendMsg(long schemeId, String modifyType) {
        SWCDataServiceHelper tplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        SWCDataServiceHelper msgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        List<DynamicObject> msgs = new ArrayList<>(10);
        // The query finds templates with at least one entry copying the scheme; the inner loop
        // re-checks each entry because a template can also hold other schemes or several copies,
        // and each copy gets its own message.
        for (DynamicObject tpl : tplHelper.query(new QFilter[] {new QFilter("schemeentryentity.reportscheme.sourceid", "=", schemeId)})) {
            for (DynamicObject schemeDy : tpl.getDynamicObjectCollection("schemeentryentity")) {
                DynamicObject reportScheme = schemeDy.getDynamicObject("reportscheme");
                if (reportScheme == null || reportScheme.getLong("sourceid") != schemeId) {
                    continue;
                }
                DynamicObject msg = msgHelper.generateEmptyDynamicObject();
                msg.set("reportscheme", reportScheme);
                msg.set("approvebilltpl", tpl);
                msg.set("modifytype", modifyType);
                msg.set("modifytime", new Date());
                msg.set("issolved", Boolean.FALSE);
                msgs.add(msg);
            }
        }
        // All messages go out in one save; with no matching template the array is empty.
        msgHelper.save(msgs.toArray(new DynamicObject[0]));
    }
}
