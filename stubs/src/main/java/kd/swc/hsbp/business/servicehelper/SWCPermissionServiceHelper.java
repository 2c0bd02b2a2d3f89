// Replacement for the shared payroll library's permission service. It answers from permission records in
// the store, and a user with no record has no permission:
//   perm_admin {user}: an administrator (superuser) has every permission;
//   perm_userperm {user, app, entity, permitem, org}: the item on the entity, in that org (0: every org);
//   perm_dimension {user, entity, permitem, dimension, value}: payroll groups, scenes, employee groups or
//   countries the item is limited to;
//   perm_datarule {user, entity, field, cp, value}: data rules, as filters ("entity.field" for the rules on
//   the base data a field refers to).
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class SWCPermissionServiceHelper {
    private static final String VIEW = "47150e89000000ac";

    private static long user() {
        return RequestContext.get().getCurrUserId();
    }

    public static boolean isSuperUser() {
        return isSuperUser(user());
    }

    private static boolean isSuperUser(long userId) {
        return QueryServiceHelper.exists("perm_admin", new QFilter("user", "=", userId).toArray());
    }

    private static List<DynamicObject> perms(long userId, String entity, String permItem) {
        QFilter f = new QFilter("user", "=", userId).and("entity", "=", entity).and("permitem", "=", permItem);
        return QueryServiceHelper.query("perm_userperm", "org", f.toArray());
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return isSuperUser(userId) || !perms(userId, entity, permItem).isEmpty();
    }

    public static boolean hasPerm(long userId, String entity, String permItem) {
        return hasPerm(userId, null, entity, permItem);
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return hasPerm(user(), appId, entity, permItem);
    }

    public static boolean hasViewPermission(String appId, String entity) {
        return hasPerm(appId, entity, VIEW);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        return getPermOrgs(null, appId, entity, permItem);
    }

    public static HasPermOrgResult getPermOrgs(String viewType, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        boolean all = isSuperUser();
        for (DynamicObject p : perms(user(), entity, permItem)) {
            all |= p.getLong("org") == 0L;
            orgs.add(p.getLong("org"));
        }
        boolean allOrgs = all;
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return allOrgs;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    /** The values of one dimension the item is limited to; null when not limited (an administrator). */
    private static Set<Long> dimension(String dimension, String entity, String permItem) {
        if (isSuperUser()) {
            return null;
        }
        QFilter f = new QFilter("user", "=", user()).and("dimension", "=", dimension);
        if (entity != null) {
            f.and("entity", "=", entity).and("permitem", "=", permItem);
        }
        Set<Long> values = new LinkedHashSet<>();
        QueryServiceHelper.query("perm_dimension", "value", f.toArray()).forEach(r -> values.add(r.getLong("value")));
        return values;
    }

    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entity, String permItem) {
        return dimension("payrollgrp", entity, permItem);
    }

    public static Set<Long> getPayrollSceneSetByPermItem(String appId, String entity, String permItem) {
        return dimension("payrollscene", entity, permItem);
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return dimension("empgroup", entity, permItem);
    }

    public static Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        return dimension("country", entity, permItem);
    }

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        Set<Long> groups = dimension("empgroup", null, null);
        return groups == null ? new ArrayList<>(allIds("hsbs_empgroup")) : new ArrayList<>(groups);
    }

    private static Set<Long> allIds(String entity) {
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query(entity, "id", null).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /** The user's data rules on the entity as one filter, or null when there is none. */
    private static QFilter dataRule(long userId, String entity) {
        QFilter rule = null;
        for (DynamicObject r : QueryServiceHelper.query("perm_datarule", "field,cp,value",
            new QFilter("user", "=", userId).and("entity", "=", entity).toArray())) {
            QFilter one = new QFilter(r.getString("field"), r.getString("cp"), r.get("value"));
            rule = rule == null ? one : rule.and(one);
        }
        return rule;
    }

    /** The user's data rules on the entity as filters (none: no limit); null when the user lacks the item. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entity, String permItem) {
        if (!hasPerm(userId, appId, entity, permItem)) {
            return null;
        }
        List<QFilter> rules = new ArrayList<>();
        QFilter rule = dataRule(userId, entity);
        if (rule != null) {
            rules.add(rule);
        }
        return rules;
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        return getAuthorizedDataRuleQFilter(user(), appId, entity, permItem);
    }

    /** Data rules on the base data a field of the entity refers to: perm_datarule records of "entity.field". */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String propKey,
        String permItem) {
        return dataRule(userId, entity + "." + propKey);
    }

    public static QFilter getDataRuleForBdProp(String appId, String entity, String propKey) {
        return getDataRuleForBdProp(user(), appId, entity, propKey, VIEW);
    }

    /** Base data the org may use: its own (createorg) records. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter(orgField(entity), "=", orgId);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        return new QFilter(orgField(entity), "in", orgIds);
    }

    private static String orgField(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") != null ? "createorg" : "org";
    }

    /** "No permission to <operation> in <form>." */
    public static String getNoPermTips(String formName, String operationName) {
        return String.format("无“%s”的“%s”操作的功能权限。", formName, operationName);
    }

    public static String getNoPermTips(String operationName) {
        return String.format("无“%s”操作的功能权限。", operationName);
    }
}
