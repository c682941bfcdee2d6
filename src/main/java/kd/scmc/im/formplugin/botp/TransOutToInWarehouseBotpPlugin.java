/*
 * Sets the outgoing warehouse and location of each converted entry row to the inbound warehouse
 * and location of its first source row. afterBuildQueryParemeter adds both source fields to the
 * query. afterFieldMapping first reads them to collect distinct ids, then loads all warehouses and
 * all locations in one cached batch each. A second pass then assigns the loaded objects.
 */
package kd.scmc.im.formplugin.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.ext.scmc.wirteoff.util.WfAfterBotpPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransOutToInWarehouseBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(WfAfterBotpPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("inwarehouse");
        e.addSrcField("inlocation");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        // Entry rows of billentry, each carrying its own ConvertSource list.
        ExtendedDataEntity[] entryRows = dataEntitySet.FindByEntityKey("billentry");
        Set<Object> inWareHouseIds = new HashSet<>();
        Set<Object> inLocationIds = new HashSet<>();

        for (ExtendedDataEntity entryRow : entryRows) {
            List<DynamicObject> srcRows = (List<DynamicObject>) entryRow.getValue("ConvertSource");
            if (srcRows == null || srcRows.isEmpty()) {
                continue;
            }
            Object inWarehouseId =
                    e.getFldProperties().get("inwarehouse").getValue(srcRows.get(0));
            Object inLocationId = e.getFldProperties().get("inlocation").getValue(srcRows.get(0));
            // Sets keep each id once, so each warehouse and location is loaded a single time.
            inWareHouseIds.add(inWarehouseId);
            inLocationIds.add(inLocationId);
        }

        // The map is keyed by primary key, matching the ids read from the source rows.
        Map<Object, DynamicObject> wareHouseMap =
                BusinessDataServiceHelper.loadFromCache(inWareHouseIds.toArray(), "bd_warehouse");
        Map<Object, DynamicObject> locationMap =
                BusinessDataServiceHelper.loadFromCache(inLocationIds.toArray(), "bd_location");
        for (ExtendedDataEntity entryRow : entryRows) {
            List<DynamicObject> srcRows = (List<DynamicObject>) entryRow.getValue("ConvertSource");
            // The same rows as in the first pass are skipped, and their fields keep the mapped
            // values.
            if (srcRows == null || srcRows.isEmpty()) {
                continue;
            }

            Object inWarehouseId =
                    e.getFldProperties().get("inwarehouse").getValue(srcRows.get(0));
            Object inlocationId = e.getFldProperties().get("inlocation").getValue(srcRows.get(0));

            DynamicObject dataEntity = entryRow.getDataEntity();

            // An id that was not loaded gives null, which clears the target field.
            DynamicObject inWarehouse = wareHouseMap.get(inWarehouseId);

            DynamicObject inlocation = locationMap.get(inlocationId);

            dataEntity.set("outwarehouse", inWarehouse);
            dataEntity.set("outlocation", inlocation);
        }
    }
}
