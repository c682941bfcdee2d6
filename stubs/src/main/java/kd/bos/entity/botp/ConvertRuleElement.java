// Stand-in for the platform's convert rule: source and target, the field maps and the group-by fields
// that decide which source rows make one target bill; its id is its number.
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

    /** The rule's map of source to target bill types: the stand-in's rules map none. */
    public static class BillTypeMapPolicy {
        private final List<Object> items = new java.util.ArrayList<>();

        public List<Object> getItems() {
            return items;
        }
    }

    private final String number;
    private String name;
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

    /** A rule's id is its number (the name of its metadata file). */
    public String getId() {
        return number;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return new kd.bos.dataentity.entity.LocaleString(name != null ? name : number);
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stand-in's rules are all in force and shown. */
    public boolean isNormual() {
        return true;
    }

    public boolean isVisibled() {
        return true;
    }

    public BillTypeMapPolicy getBillTypeMapPolicy() {
        return new BillTypeMapPolicy();
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
