// Stand-in for the platform's link entry type: the sub-entry "<entry>_lk" where a pushed row keeps its source rows.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
