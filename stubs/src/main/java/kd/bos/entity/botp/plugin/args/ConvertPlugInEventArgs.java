// Stand-in for the platform's arguments of a convert event: the source rows, the queried source
// fields (by key) and the target bills.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class ConvertPlugInEventArgs {
    private final List<DynamicObject> sourceRows;
    private final Map<String, DynamicProperty> fldProperties;
    private ExtendedDataEntitySet targetExtDataEntitySet;

    public ConvertPlugInEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties,
            ExtendedDataEntitySet targetExtDataEntitySet) {
        this.sourceRows = sourceRows;
        this.fldProperties = fldProperties;
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }
}
