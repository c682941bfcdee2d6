// Stand-in for the platform's split container: a side panel can be folded away.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        record((hide ? "hide " : "show ") + direction + " panel");
    }
}
