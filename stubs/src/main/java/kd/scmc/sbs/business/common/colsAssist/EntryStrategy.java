// Stand-in for a sibling module's strategy of a column tree that offers the entries alone (to pick one).
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryStrategy extends DefaultSelectStrategy {
    @Override
    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        return false;
    }
}
