// Stand-in for the platform's tree control: its nodes, and a person's clicks on them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNodes(List<TreeNode> nodes) {
        record("nodes " + nodes.stream().map(TreeView::text).collect(Collectors.toList()));
    }

    public void updateNode(TreeNode node) {
        record("node " + node.getId() + " " + text(node));
    }

    /** A node's text and its children's texts, as a person sees them. */
    private static String text(TreeNode node) {
        return node.getText() + node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    public void expand(String nodeId) {
        record("expand " + nodeId);
    }

    /** A person clicks a node. */
    public void clickNode(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : listeners) {
            l.treeNodeClick(e);
        }
    }
}
