/*
 * Wraps the stored bill-status code for the audited state, read through getValue.
 */
package kd.scmc.im.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
