// Stand-in for the platform's poll of a progress bar: the progress the listener reports.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Integer progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
