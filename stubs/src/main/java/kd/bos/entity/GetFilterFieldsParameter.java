// Stand-in for the platform's options of the filter columns built from an entity.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needFlexField;
    private boolean onlyMainEntityField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedFlexField() {
        return needFlexField;
    }

    public void setNeedFlexField(boolean needFlexField) {
        this.needFlexField = needFlexField;
    }

    public boolean isOnlyMainEntityField() {
        return onlyMainEntityField;
    }

    public void setOnlyMainEntityField(boolean onlyMainEntityField) {
        this.onlyMainEntityField = onlyMainEntityField;
    }
}
