/*
 * Sets F7 list filters for workbench fields according to the field key. Organization-based filters
 * use an organization chosen by key prefix: keys starting with "in" read "inorg", keys starting
 * with "out" read "outorg", and all others read "org". The code falls back to "org" when the
 * chosen field yields no object. Location filters depend on the matching warehouse, and lot
 * filters on the selected material. Fields the entity lacks read as null, so their filters are
 * skipped.
 */
package kd.scmc.im.business.workbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;

/**
 * 工作台字段的 F7 过滤：与库存单据一样，物料、辅助属性按组织可用，仓库为组织的仓库，仓位为仓库的仓位，批号为物料的批号。
 * 入库方字段（in 开头）取入库组织，出库方字段（out 开头）取出库组织，都没有时取组织。
 */
public class WorkbenchBeforeF7SelectHelper {
    public static void beforeF7Select(String key, BeforeF7SelectEvent evt, IFormView view, String tarEntity) {
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        int row = evt.getRow();
        // Resolved for every key, including keys whose case does not use it.
        DynamicObject org = org(view, key, row);
        switch (key) {
            case "materiel":
                if (org != null) {
                    parameter.getListFilterParameter().setFilter(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue()));
                }
                break;
            case "warehouse":
            case "inwarehouse":
            case "outwarehouse":
                if (org != null) {
                    parameter.getListFilterParameter().setFilter(new QFilter("id", "in",
                            WarehouseHelper.getAllWarehouse(new ArrayList<>(Collections.singleton(org.getPkValue())))));
                }
                break;
            case "location":
            case "inlocation":
            case "outlocation":
                // Maps "inlocation" to "inwarehouse" and "outlocation" to "outwarehouse", so each
                // location list follows the warehouse on its own side.
                DynamicObject warehouse = (DynamicObject) value(view, key.replace("location", "warehouse"), row);
                if (warehouse != null) {
                    parameter.getListFilterParameter().setFilter(WarehouseHelper.buildLocationQFilter(warehouse));
                }
                break;
            case "lot":
                DynamicObject material = (DynamicObject) value(view, "materiel", row);
                if (material != null) {
                    // Lots are matched on the material's "masterid_id" value, not on the
                    // material's own id.
                    parameter.getListFilterParameter().setFilter(new QFilter("material", "=", material.get("masterid_id")));
                }
                break;
            case "auxpty":
                if (org != null) {
                    auxPtyOrgFilter(evt, Collections.singletonList((Long) org.getPkValue()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 辅助属性只列出这些组织可用的（由它们创建或不属于任何组织）
     */
    public static void auxPtyOrgFilter(BeforeF7SelectEvent evt, List<Long> orgIds) {
        // The "is null" branch keeps auxiliary properties that have no creating organization, so
        // an empty id list still shows those.
        QFilter filter = new QFilter("createorg", "in", orgIds).or("createorg", "is null", null);
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    private static DynamicObject org(IFormView view, String key, int row) {
        // For example, "outwarehouse" reads "outorg", "inlocation" reads "inorg", and "materiel"
        // or "lot" read "org".
        String side = key.startsWith("in") ? "inorg" : key.startsWith("out") ? "outorg" : "org";
        Object org = value(view, side, row);
        // A missing or non-object side value falls back to "org", read at the same row.
        return org instanceof DynamicObject ? (DynamicObject) org : (DynamicObject) value(view, "org", row);
    }

    private static Object value(IFormView view, String field, int row) {
        if (view.getModel().getDataEntityType().findProperty(field) == null) {
            return null;
        }
        // A negative row reads the header value, which is how the detail page is addressed;
        // otherwise the entry row is read.
        return row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row);
    }
}
