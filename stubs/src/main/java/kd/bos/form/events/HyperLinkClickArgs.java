// Stand-in for the platform's arguments of a click on a list's hyperlink: the field, the event, and
// whether the default action (opening the record) is cancelled.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private final Object hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, Object hyperLinkClickEvent) {
        this.fieldName = fieldName;
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
