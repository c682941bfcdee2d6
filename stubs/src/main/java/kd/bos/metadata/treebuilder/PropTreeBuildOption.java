// Stand-in for the platform's options of a property tree.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean onlyPhysicsField = true;

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
