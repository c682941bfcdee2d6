// Stand-in for the master-data module's operator group types (a sibling module): called members only.
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
    INVENTORYGRP("INVENTORY");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
