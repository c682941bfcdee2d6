// Stand-in for the platform's progress bar: while started, each poll asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
        record("started");
    }

    public void stop() {
        running = false;
        record("stopped");
    }

    public void setPercent(int percent) {
        record("percent " + percent);
    }

    /** The client polls the bar (only while it runs). */
    public void poll() {
        if (!running) {
            record("not running");
            return;
        }
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent e = new ProgressEvent(this);
            l.onProgress(e);
            if (e.getProgress() != null) {
                record("progress " + e.getProgress());
            }
        }
    }
}
