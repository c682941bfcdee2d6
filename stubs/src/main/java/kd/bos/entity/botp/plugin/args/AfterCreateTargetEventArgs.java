// Stand-in for the platform's arguments of the convert event after the target bills and their rows are created.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateTargetEventArgs extends ConvertPlugInEventArgs {
    public AfterCreateTargetEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties,
            ExtendedDataEntitySet targetExtDataEntitySet) {
        super(sourceRows, fldProperties, targetExtDataEntitySet);
    }
}
