// Stand-in for the platform's number formats: a quantity in a unit shows the unit's precision.
package kd.bos.entity.datamodel;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.UnitProp;

public class FmtInfoUtils {
    public static Map<String, Object> getUnitFmt(UnitProp prop, DynamicObject unit, DynamicObject material) {
        return Collections.<String, Object>singletonMap("precision", unit == null ? null : unit.get("precision"));
    }
}
