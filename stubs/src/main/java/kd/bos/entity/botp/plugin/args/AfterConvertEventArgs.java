// Stand-in for the platform's arguments of the convert event at the end of the push (the target set may be replaced).
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends ConvertPlugInEventArgs {
    public AfterConvertEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties,
            ExtendedDataEntitySet targetExtDataEntitySet) {
        super(sourceRows, fldProperties, targetExtDataEntitySet);
    }
}
