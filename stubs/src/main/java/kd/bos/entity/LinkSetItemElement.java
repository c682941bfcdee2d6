// Stand-in for the platform's link of one entry: the entry and its link sub-entry.
package kd.bos.entity;

public class LinkSetItemElement {
    private final String parentEntityKey;
    private final String linkEntityKey;

    public LinkSetItemElement(String parentEntityKey, String linkEntityKey) {
        this.parentEntityKey = parentEntityKey;
        this.linkEntityKey = linkEntityKey;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
