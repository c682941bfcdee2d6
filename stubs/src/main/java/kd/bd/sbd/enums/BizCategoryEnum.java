// Stand-in for the base-data module's business categories (a sibling module): called members only.
package kd.bd.sbd.enums;

public enum BizCategoryEnum {
    BZ("BZ");

    private final String value;

    BizCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
