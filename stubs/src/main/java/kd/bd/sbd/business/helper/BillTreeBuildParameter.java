// Stand-in for the base-data module's parameter of a bill's field tree (a sibling module).
package kd.bd.sbd.business.helper;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType type;

    public BillTreeBuildParameter(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getType() {
        return type;
    }
}
