// Stand-in for the platform's tree control: its nodes, focus and node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** The registered listeners (stand-in internals). */
    public List<TreeNodeClickListener> treeNodeClickListeners() {
        return listeners;
    }

    public void setMulti(boolean multi) {
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> nodes() {
        return nodes;
    }

    /** Selects the node on the page; the page's click comes back as a later event. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        ((FormView) view).journal().add(view, "treeNodeClick", "control", key, "node", nodeId);
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The tree's client state. */
    public class TreeState {
        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
