/*
 * Generates missing inventory query configurations from metadata in one pass. Each bill entity is
 * checked, and a new config is filled with field mappings built by billColumn. All configs are
 * saved together at the end.
 */
package kd.scmc.im.business.helper.invquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 库存查询配置升级：按单据元数据生成库存查询配置（im_invqueryconf，类型 A）
 */
public class InvqueryCfgUpgradeHelper {
    private static final String ENTRY = "billentry";

    /**
     * 每个有物料分录（billentry）且还没有库存查询配置的单据（bos_billmainentity），按元数据生成一个配置：即时库存
     * （im_inv_realbalance）的字段映射到单据上同名的字段（分录字段优先，否则单据头字段）。
     */
    public static void syncAllMetadataCfg() {
        // Real-time balance metadata is loaded once, and its fields drive the mapping rows of
        // every config.
        MainEntityType balance = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
        List<DynamicObject> configs = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("bos_billmainentity", "id,number", new QFilter[0])) {
            String number = bill.getString("number");
            MainEntityType billType = EntityMetadataCache.getDataEntityType(number);
            // Entities without billentry, or already linked through srcbillobj, are skipped, so a
            // rerun adds configs only for new bills.
            if (!billType.getAllEntities().containsKey(ENTRY)
                    || QueryServiceHelper.exists("im_invqueryconf", new QFilter("srcbillobj", "=", bill.get("id")).toArray())) {
                continue;
            }
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("im_invqueryconf");
            config.set("number", number);
            config.set("usetype", "A");
            config.set("srcbillobj", bill.get("id"));
            config.set("srcbillentry", ENTRY);
            // proqtyfield is fixed to avbqty for every generated config.
            config.set("proqtyfield", "avbqty");
            DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
            for (IDataEntityProperty field : balance.getFields().values()) {
                String column = billColumn(billType, field.getName());
                // Balance fields found on neither the entry nor the head produce no mapping row.
                if (column == null) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("invacccol", field.getName());
                row.set("invacccolno", field.getDisplayName().getLocaleValue());
                row.set("srcbillcol", column);
                // Both the source column number and the source column name hold the column key,
                // such as billentry.material.
                row.set("srcbillcolno", column);
                row.set("returnorder", InvqueryHelper.getDefaultReturnOrder(field.getName()));
            }
            configs.add(config);
        }
        // Nothing is persisted until every bill is processed; with no new configs an empty array
        // is saved.
        SaveServiceHelper.save(configs.toArray(new DynamicObject[0]));
    }

    private static String billColumn(MainEntityType billType, String field) {
        // get(ENTRY) is non-null because bills without it were skipped earlier. Entry fields win,
        // so material on both entry and head gives billentry.material.
        if (billType.getAllEntities().get(ENTRY).getProperty(field) != null) {
            return ENTRY + "." + field;
        }
        return billType.getProperty(field) != null ? field : null;
    }
}
