/*
 * Fills blank material-name columns in a page of list rows from the material each row references.
 * It pairs every property ending in "materialname" with the sibling property named by swapping
 * that suffix for "material", but only when the first row has both. For each pair it gathers the
 * distinct material ids of rows whose name is blank and loads them in one cached call. It then
 * writes each record's masterid.name into rows that are still blank, so a name already set is
 * never overwritten.
 */
package kd.scmc.im.formplugin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 列表物料名称：列表行上物料名称（xxx.materialname）为空时，取同一分录物料（xxx.material）的物料名称。
 */
public class MaterialNameProvider {
    private static final String NAME_FIELD = "materialname";

    public static void setMaterialName(DynamicObjectCollection pageData) {
        if (pageData == null || pageData.isEmpty()) {
            return;
        }
        Set<String> nameFields = new LinkedHashSet<>();
        for (IDataEntityProperty p : pageData.get(0).getDataEntityType().getProperties()) {
            if (p.getName().endsWith(NAME_FIELD) && pageData.get(0).containsProperty(materialField(p.getName()))) {
                nameFields.add(p.getName());
            }
        }
        for (String nameField : nameFields) {
            String materialField = materialField(nameField);
            Set<Object> materialIds = new LinkedHashSet<>();
            for (DynamicObject row : pageData) {
                if (row.get(materialField) != null && isBlank(row.getString(nameField))) {
                    materialIds.add(row.get(materialField));
                }
            }
            if (materialIds.isEmpty()) {
                continue;
            }
            Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_materialinventoryinfo");
            for (DynamicObject row : pageData) {
                DynamicObject material = materials.get(row.get(materialField));
                if (material != null && isBlank(row.getString(nameField))) {
                    row.set(nameField, material.getString("masterid.name"));
                }
            }
        }
    }

    private static String materialField(String nameField) {
        // Swaps the trailing name suffix for "material": "billentry.materialname" drops its last
        // 12 characters to "billentry." and becomes "billentry.material", while a bare
        // "materialname" becomes "material".
        return nameField.substring(0, nameField.length() - NAME_FIELD.length()) + "material";
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
