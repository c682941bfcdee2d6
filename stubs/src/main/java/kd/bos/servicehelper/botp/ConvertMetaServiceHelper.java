// Stand-in for the platform's convert metadata service: the table of an entity's entry, whose id the
// links of pushed rows name (the stand-in derives it from the entity and entry names).
package kd.bos.servicehelper.botp;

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

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return new TableDefine(Math.abs((long) (entityNumber + "." + entryKey).hashCode()));
    }
}
