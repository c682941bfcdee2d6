// Stand-in for the platform's field map of a convert rule: the target field takes the source field's
// value (the stand-in's rules map source fields only).
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final String sourceFieldKey;

    public FieldMapItem(String targetFieldKey, String sourceFieldKey) {
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public FieldConvertType getFieldConvertType() {
        return FieldConvertType.SourceField;
    }

    public CRFormula getFormula() {
        return null;
    }

    public CRFormula getConstant() {
        return null;
    }

    public CRValByConditions getValByConditions() {
        return null;
    }
}
