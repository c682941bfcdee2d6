/*
 * Wraps the stored code for the not-invalidated state, read through getValue.
 */
package kd.scmc.im.enums;

/**
 * 失效状态
 */
public enum InvalidEnum {
    /** 未失效 */
    NO("0");

    private final String value;

    InvalidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
