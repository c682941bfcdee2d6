// Stand-in for the platform's cloning of data entities: a copy with its entries, the pks cleared when asked.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.utils.OrmUtils;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityBase obj) {
        return OrmUtils.clone((DynamicObject) obj, onlyDbProperty, clearPrimaryKeyValue);
    }
}
