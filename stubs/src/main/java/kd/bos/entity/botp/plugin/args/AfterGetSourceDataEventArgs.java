// Stand-in for the platform's arguments of the convert event after the source rows are read (removing a row drops it).
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterGetSourceDataEventArgs extends ConvertPlugInEventArgs {
    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties,
            ExtendedDataEntitySet targetExtDataEntitySet) {
        super(sourceRows, fldProperties, targetExtDataEntitySet);
    }
}
