// Stand-in for the base-data module's operator group types (a sibling module): called members only.
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {
    PURCHASEGRP("PURCHASE"), SALEGRP("SALE"), INVENTORYGRP("INVENTORY");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
