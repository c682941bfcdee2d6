// Stand-in for the platform's multi-language text of an enum: the text and its resource.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    /**
     * This stub returns the text as written; the platform returns it in the current language.
     */
    public String loadKDString() {
        return text;
    }

    @Override
    public String toString() {
        return text + " (" + project + "/" + resourceId + ")";
    }
}
