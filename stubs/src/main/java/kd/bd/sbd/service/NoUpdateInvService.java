// Stand-in for the base-data module's service of the fields an inventory query must not update on a
// bill row (a sibling module): for each material, the entry's lot, date and aux-property fields that
// the material does not manage (bd_materialinventoryinfo enablelot, enableshelflifemgr and the master's
// isuseauxpty), joined by commas.
package kd.bd.sbd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

public class NoUpdateInvService {
    public Map<Object, String> getNoUpdateFields(String formId, String entryKey, Set<Object> materialIds) {
        EntityType entry = EntityMetadataCache.getDataEntityType(formId).getAllEntities().get(entryKey);
        Map<Object, String> fields = new HashMap<>();
        for (Object id : materialIds) {
            DynamicObject material = Store.get().find("bd_materialinventoryinfo", id);
            if (material == null) {
                continue;
            }
            List<String> keys = new ArrayList<>();
            String[][] managed = {{"enablelot", "lotnumber"}, {"enableshelflifemgr", "producedate"}, {"enableshelflifemgr", "expirydate"},
                    {"masterid.isuseauxpty", "auxpty"}};
            for (String[] m : managed) {
                if (!material.getBoolean(m[0]) && entry.getProperty(m[1]) != null) {
                    keys.add(m[1]);
                }
            }
            fields.put(id, String.join(",", keys));
        }
        return fields;
    }
}
