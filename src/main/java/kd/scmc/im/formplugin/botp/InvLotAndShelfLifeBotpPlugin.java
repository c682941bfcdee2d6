/*
 * Clears batch and shelf-life values on pushed-down bill entries whose material does not manage
 * them. It first checks whether the target entity has both lot and lotnumber, and both producedate
 * and expirydate; each pair is cleared only when both of its fields exist. Each entry's material
 * must be an inventory info object before its enablelot and enableshelflifemgr flags are read.
 */
package kd.scmc.im.formplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @description: 批号和保质期下推后逻辑类
 */
public class InvLotAndShelfLifeBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String entityKey = getTgtMainType().getName();
        // 目标实体类型
        BillEntityType billEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityKey);
        // 目标实体是否包含批号属性和保质期属性
        IDataEntityProperty lotNumber = billEntityType.findProperty("lotnumber");
        IDataEntityProperty lot = billEntityType.findProperty("lot");
        // Requiring both fields means a pair is only cleared on entities that have both of them.
        boolean lotNotNull = lotNumber != null && lot != null;
        IDataEntityProperty produceDate =  billEntityType.findProperty("producedate");
        IDataEntityProperty expiryDate =  billEntityType.findProperty("expirydate");
        boolean shelfLifeNotNull = produceDate != null && expiryDate != null;

        ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(entityKey);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                String formId = material.getDataEntityType().getName();
                // 物料不是库存信息时不处理
                if (!"bd_materialinventoryinfo".equals(formId)) {
                    return;
                }
                // 批号：不启用批号管理
                if (lotNotNull && !material.getBoolean("enablelot")) {
                    this.clearFieldValue(entry, "lot", "lotnumber");
                }
                // 保质期：不启用保质期管理
                if (shelfLifeNotNull && !material.getBoolean("enableshelflifemgr")) {
                    this.clearFieldValue(entry,"producedate","expirydate");
                }
            }
        }
    }

    /**
     * Sets each named field to null on the given object, in the order given.
     */
    private void clearFieldValue(DynamicObject dynamicObject, String... fields) {
        for (String field : fields) {
            dynamicObject.set(field, null);
        }
    }
}
