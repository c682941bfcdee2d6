// Stand-in for the platform's margin of a control's style.
package kd.bos.metadata.form;

/**
 * There are only setters, so the four sides cannot be read back.
 */
public class Margin {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
