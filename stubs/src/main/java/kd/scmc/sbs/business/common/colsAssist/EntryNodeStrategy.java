// Stand-in for a sibling module's strategy of a column tree limited to the given entries; with
// withHead, the head's fields are offered too.
package kd.scmc.sbs.business.common.colsAssist;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryNodeStrategy extends DefaultSelectStrategy {
    private final List<String> entryKeys;
    private final boolean withHead;

    public EntryNodeStrategy(List<String> entryKeys, boolean withHead) {
        this.entryKeys = entryKeys;
        this.withHead = withHead;
    }

    @Override
    public boolean isShowEntry(String entryKey) {
        return entryKeys.contains(entryKey);
    }

    @Override
    public boolean isShowField(String fieldKey, IDataEntityProperty property) {
        return fieldKey.contains(".") || withHead;
    }
}
