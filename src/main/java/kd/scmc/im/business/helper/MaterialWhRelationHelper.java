/*
 * Narrows the material lookup on a bill to what the warehouse setup allows for the bill's org and
 * the chosen warehouse. Setup entries are queried flat, one row per material entry, and materials
 * and groups are collected separately before one filter is added.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库与物料关系帮助类：组织的仓库设置（im_warehousesetup）在物料分录中列出该仓库可存放的物料或物料分组。
 */
public class MaterialWhRelationHelper {
    /**
     * 当前行仓库的仓库设置列出了物料或物料分组时，物料F7只列出这些物料
     */
    public static void addWarehouseSetupFilter(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel model, String warehouseKey) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The warehouse is read from the current row of its entry, since no row index is passed.
        DynamicObject warehouse = (DynamicObject) model.getValue(warehouseKey);
        // Without an org or a warehouse the lookup stays unrestricted.
        if (org == null || warehouse == null) {
            return;
        }
        QFilter setupFilter = new QFilter("org", "=", org.getPkValue()).and("warehouse", "=", warehouse.getPkValue());
        List<Object> materials = new ArrayList<>();
        List<Object> groups = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup",
                "materialentity.materialnumber as material,materialentity.materialgrpnumber as materialgroup", setupFilter.toArray())) {
            if (row.get("material") != null) {
                materials.add(row.get("material"));
            }
            if (row.get("materialgroup") != null) {
                groups.add(row.get("materialgroup"));
            }
        }
        // A setup listing no materials or groups adds nothing, so all materials stay selectable.
        // Otherwise a material qualifies either by id or by its master's group.
        if (!materials.isEmpty() || !groups.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", materials).or("masterid.group", "in", groups));
        }
    }
}
