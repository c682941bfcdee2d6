// Stand-in for a sibling module's parameters of the column-tree picker: the tree it offers.
package kd.scmc.sbs.business.common.colsAssist;

public class SelectParams {
    private String jsonTree;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }
}
