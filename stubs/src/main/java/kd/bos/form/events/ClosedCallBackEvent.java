// Stand-in for the platform's event of a child form that closed and returned its data.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    /** The view that showed the closed form. */
    public kd.bos.form.IFormView getView() {
        return (kd.bos.form.IFormView) getSource();
    }

    public Object getReturnData() {
        return returnData;
    }
}
