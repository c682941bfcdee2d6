// Stand-in for the platform's base-data service over the store. Base data that an org may use is
// what it created (createorg) or what no org owns; unit conversions are rows of bd_measureunitconv
// (material, srcunit, desunit, converttype, rate: 1 srcunit = rate desunit; no material: any); the
// conversion of a material's units is that rate as numerator / denominator.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BaseDataServiceHelper {
    /**
     * entityNumber is ignored here; the platform builds this filter from that base data's control
     * strategy.
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("createorg", "is null", null);
    }

    /** The conversion from the source unit to the target unit (target qty = qty x numerator / denominator), or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        filter.and(new QFilter("material", "=", materialId).or("material", "is null", null));
        List<DynamicObject> convs = Store.get().select("bd_measureunitconv", filter);
        if (convs.isEmpty()) {
            return null;
        }
        BigDecimal rate = convs.get(0).getBigDecimal("rate").stripTrailingZeros();
        DynamicObjectType type = new DynamicObjectType("bd_measureunitconv");
        for (String name : new String[] {"numerator", "denominator"}) {
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(name);
            type.addProperty(p);
        }
        DynamicObject conv = new DynamicObject(type);
        int scale = Math.max(rate.scale(), 0);
        conv.set("numerator", rate.movePointRight(scale).intValueExact());
        conv.set("denominator", BigDecimal.TEN.pow(scale).intValueExact());
        return conv;
    }

    /** The units that convert into the unit for the material, with the unit itself. */
    public static List<Long> getAssistMUListResult(Long materialId, Long unitId, String convertType) {
        return getAssistMUListResult(materialId, unitId, convertType, true);
    }

    /** The units that convert into the unit for the material, with the unit itself when asked. */
    public static List<Long> getAssistMUListResult(Long materialId, Long unitId, String convertType, Boolean withUnit) {
        List<Long> units = new ArrayList<>();
        if (Boolean.TRUE.equals(withUnit)) {
            units.add(unitId);
        }
        QFilter filter = new QFilter("material", "=", materialId).or("material", "is null", null);
        filter = new QFilter("desunit", "=", unitId).and("converttype", "=", convertType).and(filter);
        for (DynamicObject conv : Store.get().select("bd_measureunitconv", filter)) {
            if (!units.contains(conv.get("srcunit_id"))) {
                units.add((Long) conv.get("srcunit_id"));
            }
        }
        return units;
    }
}
