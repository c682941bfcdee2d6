// Stand-in for a sibling module's base strategy of a column tree: it offers every entry and field.
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DefaultSelectStrategy implements IColsSelectStrategy {
    public boolean isShowEntry(String entryKey) {
        return true;
    }

    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        return true;
    }
}
