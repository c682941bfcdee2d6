// Stand-in for the platform's convert metadata service: the links of an entity and the table of an entity's entry, whose id the
// links of pushed rows name (the stand-in derives it from the entity and entry names).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import standin.Metadata;

public class ConvertMetaServiceHelper {
    /** The table of an entity's entry. */
    public static class TableDefine {
        private final long tableId;

        TableDefine(long tableId) {
            this.tableId = tableId;
        }

        public Long getTableId() {
            return tableId;
        }
    }

    /** The links of an entity: each entry whose link sub-entry (a LinkEntryType) it holds. */
    public static LinkSetElement loadLinkSet(String entityNumber) {
        LinkSetElement linkSet = new LinkSetElement();
        for (EntityType entity : EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().values()) {
            if (entity instanceof LinkEntryType) {
                linkSet.getItems().add(new LinkSetItemElement(((EntityType) entity.getParent()).getName(), entity.getName()));
            }
        }
        return linkSet;
    }

    /** The target bills that the entity's convert rules push to. */
    public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType type) {
        Set<String> targets = new LinkedHashSet<>();
        for (String number : Metadata.rules()) {
            JSONObject rule = Metadata.read(number);
            if (entityNumber.equals(rule.getString("source"))) {
                targets.add(rule.getString("target"));
            }
        }
        List<ConvertBill> bills = new ArrayList<>();
        targets.forEach(t -> bills.add(new ConvertBill(t)));
        return bills;
    }

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return new TableDefine(Math.abs((long) (entityNumber + "." + entryKey).hashCode()));
    }
}
