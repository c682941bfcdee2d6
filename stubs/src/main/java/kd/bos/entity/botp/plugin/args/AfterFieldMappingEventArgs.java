// Stand-in for the platform's arguments of the convert event after the rule's fields are mapped.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs extends ConvertPlugInEventArgs {
    public AfterFieldMappingEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties,
            ExtendedDataEntitySet targetExtDataEntitySet) {
        super(sourceRows, fldProperties, targetExtDataEntitySet);
    }
}
