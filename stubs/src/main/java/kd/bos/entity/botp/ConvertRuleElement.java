// Stand-in for the platform's convert rule: source and target, the field maps and the group-by fields
// that decide which source rows make one target bill.
package kd.bos.entity.botp;

import java.util.List;

public class ConvertRuleElement {
    /** The rule's field maps. */
    public static class FieldMapPolicy {
        private final List<FieldMapItem> fieldMaps;

        FieldMapPolicy(List<FieldMapItem> fieldMaps) {
            this.fieldMaps = fieldMaps;
        }

        public List<FieldMapItem> getFieldMaps() {
            return fieldMaps;
        }
    }

    /** The rule's group-by fields, a comma list of source field keys. */
    public static class GroupByPolicy {
        private final String groupByField;

        GroupByPolicy(String groupByField) {
            this.groupByField = groupByField;
        }

        public String getGroupByField() {
            return groupByField;
        }
    }

    private final String number;
    private final FieldMapPolicy fieldMapPolicy;
    private final GroupByPolicy groupByPolicy;

    public ConvertRuleElement(String number, List<FieldMapItem> fieldMaps, String groupByField) {
        this.number = number;
        this.fieldMapPolicy = new FieldMapPolicy(fieldMaps);
        this.groupByPolicy = new GroupByPolicy(groupByField);
    }

    public String getNumber() {
        return number;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
