/*
 * Checks a bill's metadata for a field, either anywhere in the entity or inside one named entry.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据帮助类
 */
public class MetaDataHelper {
    /**
     * 单据（单据头或分录）是否有该字段
     */
    public static boolean isExistField(IDataModel model, String fieldKey) {
        return model.getDataEntityType().findProperty(fieldKey) != null;
    }

    /**
     * 单据的分录中是否有该字段
     */
    public static boolean isExistField(IDataModel model, String entryKey, String fieldKey) {
        IDataEntityProperty entry = model.getDataEntityType().getProperty(entryKey);
        // A key that is missing or is not an entry gives false instead of failing on the cast.
        return entry instanceof EntryProp
                && ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(fieldKey) != null;
    }
}
