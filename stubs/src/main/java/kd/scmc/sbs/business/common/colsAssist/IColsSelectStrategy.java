// Stand-in for a sibling module's strategy of a column tree: which entries and fields of an entity the
// tree offers.
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IColsSelectStrategy {
    /** Whether the tree offers the entry (with its fields). */
    boolean isShowEntry(String entryKey);

    /** Whether the tree offers the field (key "field" on the head, "entry.field" on an entry). */
    boolean isShowField(String fieldKey, IDataEntityProperty property);
}
