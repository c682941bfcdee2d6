// Stand-in for the platform's event of a tree node clicked: the node and its parent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Object parentNodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }
}
