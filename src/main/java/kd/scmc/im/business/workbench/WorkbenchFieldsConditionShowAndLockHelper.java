/*
 * Decides the conditional lock and visibility of workbench fields and reapplies them after a field
 * changes. isLock and isShow test one field against a row or bill object. propertyChangeLock and
 * propertyChangeShow use the static dependency maps to find which configured fields a changed key
 * affects. They combine the condition with the configured lock or show flag and push the result to
 * the view. The configuration wins in one direction only: a field configured as locked or hidden
 * stays that way whatever the condition gives.
 */
package kd.scmc.im.business.workbench;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 工作台字段按条件锁定、显示：由上游下推带入的物料、单位锁定；仓库不启用仓位时仓位锁定；批号只对启用批号的物料、生产日期和到期日期只对启用保质期的物料、
 * 辅助属性只对启用辅助属性的物料显示。
 */
public class WorkbenchFieldsConditionShowAndLockHelper {
    /** 字段改变后需重新判断锁定的字段 */
    private static final Map<String, List<String>> LOCK_DEPENDENTS = new HashMap<>();
    /** 字段改变后需重新判断显示的字段 */
    private static final Map<String, List<String>> SHOW_DEPENDENTS = new HashMap<>();

    static {
        // Keys are changed fields and values are the fields to re-evaluate; a key absent from a
        // map affects nothing.
        LOCK_DEPENDENTS.put("warehouse", Arrays.asList("location"));
        LOCK_DEPENDENTS.put("inwarehouse", Arrays.asList("inlocation"));
        LOCK_DEPENDENTS.put("outwarehouse", Arrays.asList("outlocation"));
        SHOW_DEPENDENTS.put("materiel", Arrays.asList("lotnumber", "producedate", "expiredate", "auxpty"));
    }

    /**
     * 字段是否按条件锁定
     */
    public static boolean isLock(DynamicObject data, boolean fromBotp, String field) {
        switch (field) {
            case "materiel":
            case "unit":
                // Material and unit are locked only for data pushed from an upstream bill.
                return fromBotp;
            case "location":
            case "inlocation":
            case "outlocation":
                DynamicObject warehouse = reference(data, field.replace("location", "warehouse"));
                // A missing warehouse also locks the location, so a location becomes editable only
                // once a location-enabled warehouse is chosen.
                return warehouse == null || !warehouse.getBoolean("isopenlocation");
            default:
                return false;
        }
    }

    /**
     * 字段是否按条件显示（未选物料时显示）
     */
    public static boolean isShow(DynamicObject data, String field) {
        DynamicObject material = reference(data, "materiel");
        if (material == null) {
            // Without a material every field is shown, so the conditions apply only after a
            // material is chosen.
            return true;
        }
        switch (field) {
            case "lotnumber":
                return material.getBoolean("enablelot");
            case "producedate":
            case "expiredate":
                return material.getBoolean("enableshelflifemgr");
            case "auxpty":
                // The auxiliary-property flag sits on the material master, which is checked for
                // null before it is read.
                return material.getDynamicObject("masterid") != null && material.getDynamicObject("masterid").getBoolean("isuseauxpty");
            default:
                return true;
        }
    }

    /**
     * 字段改变后重新设置依赖它的配置字段的锁定（行号为 -1 时为详情页字段）
     */
    public static void propertyChangeLock(IFormView view, DynamicObject data, boolean fromBotp, String key, int row, List<InterfaceCfgField> fields) {
        for (InterfaceCfgField field : fields) {
            // Matches against the interface field name, the same names the dependency map lists.
            if (LOCK_DEPENDENTS.getOrDefault(key, Arrays.<String>asList()).contains(field.getInterfaceField())) {
                boolean enable = !field.getLock() && !isLock(data, fromBotp, field.getInterfaceField());
                // Row -1 targets the detail page's header field; any other value targets that list
                // row's cell.
                if (row < 0) {
                    view.setEnable(enable, field.getInterfaceField());
                } else {
                    view.setEnable(enable, row, field.getInterfaceField());
                }
            }
        }
    }

    /**
     * 字段改变后重新设置依赖它的配置字段的显示
     */
    public static void propertyChangeShow(IFormView view, DynamicObject data, String key, List<InterfaceCfgField> fields) {
        for (InterfaceCfgField field : fields) {
            if (SHOW_DEPENDENTS.getOrDefault(key, Arrays.<String>asList()).contains(field.getInterfaceField())) {
                // Visibility is set without a row index, so it applies to the field as a whole
                // rather than to one row.
                view.setVisible(field.getShow() && isShow(data, field.getInterfaceField()), field.getInterfaceField());
            }
        }
    }

    private static DynamicObject reference(DynamicObject data, String field) {
        // Null data and a missing property both give null, which isLock treats as no warehouse
        // (locked) and isShow as no material (shown).
        return data != null && data.containsProperty(field) ? data.getDynamicObject(field) : null;
    }
}
