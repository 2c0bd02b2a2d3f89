/*
 * Builds a three-level tree of org, payroll group and scene nodes from schedule records that are
 * enabled and have status C. queryAndBuildTreeNode returns the org nodes with their children
 * attached. The cache methods keep one tree per current user in the application cache.
 */
package kd.swc.hsas.business.payschedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 算薪排班看板的树：组织 > 薪资核算组 > 算薪场景，取已启用且审核通过的排班
 */
public class PayScheduleHelper {
    private static final String CACHE_REGION = "hsas_payschedule";

    /**
     * Keying by the current user id keeps one user's tree from being served to another.
     */
    private static String cacheKey() {
        return "treenode_" + RequestContext.get().getCurrUserId();
    }

    @SuppressWarnings("unchecked")
    public static List<TreeNode> getTreeNodeInCache() {
        List<TreeNode> nodes = SWCAppCache.get(CACHE_REGION).get(cacheKey(), List.class);
        // A cache miss gives a new empty list, which is not stored back.
        return nodes == null ? new ArrayList<>() : nodes;
    }

    public static void putTreeNodeInCache(List<TreeNode> treeNodes) {
        SWCAppCache.get(CACHE_REGION).put(cacheKey(), treeNodes);
    }

    /**
     * 组织节点 id 为组织 id，核算组节点为 "组织&核算组"，场景节点为 "组织&核算组&场景"
     */
    public static List<TreeNode> queryAndBuildTreeNode() {
        QFilter filter = new QFilter("enable", "=", "1").and("status", "=", "C");
        String fields = "org.id,org.name,payrollgrp.id,payrollgrp.name,payrollscene.id,payrollscene.name";
        Map<String, TreeNode> orgNodes = new LinkedHashMap<>(16);
        Map<String, TreeNode> grpNodes = new LinkedHashMap<>(16);
        Map<String, TreeNode> sceneNodes = new LinkedHashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_payschedule").queryOriginalCollection(fields,
            filter.toArray())) {
            String orgId = row.getString("org.id");
            // Child ids carry their parents' ids: org 1, group 2 and scene 3 give ids 1, 1&2 and
            // 1&2&3, so the same group under two orgs yields two nodes.
            String grpId = orgId + "&" + row.getString("payrollgrp.id");
            String sceneId = grpId + "&" + row.getString("payrollscene.id");
            // Org nodes hang under the fixed root id payrollhome_gantt_root_node_id.
            TreeNode org = orgNodes.computeIfAbsent(orgId,
                k -> new TreeNode("payrollhome_gantt_root_node_id", k, row.getString("org.name")));
            TreeNode grp = grpNodes.computeIfAbsent(grpId, k -> {
                TreeNode node = new TreeNode(orgId, k, row.getString("payrollgrp.name"));
                // A child is attached only when it is first created, so repeated schedule rows add
                // no duplicates.
                org.addChild(node);
                return node;
            });
            sceneNodes.computeIfAbsent(sceneId, k -> {
                TreeNode node = new TreeNode(grpId, k, row.getString("payrollscene.name"));
                grp.addChild(node);
                return node;
            });
        }
        // Linked maps keep nodes in the order their first row was read.
        return new ArrayList<>(orgNodes.values());
    }
}
