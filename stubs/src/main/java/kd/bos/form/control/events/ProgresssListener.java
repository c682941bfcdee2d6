// Stand-in for the platform's listener that a running progress bar polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
