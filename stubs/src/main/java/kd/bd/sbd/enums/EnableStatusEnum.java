// Stand-in for the base-data module's enable status (a sibling module): "1" is enabled.
package kd.bd.sbd.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
