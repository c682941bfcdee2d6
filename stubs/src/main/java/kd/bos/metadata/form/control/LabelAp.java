// Stand-in for the platform's design of a label.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * The text settings are stored but left out of createControl.
 */
public class LabelAp extends ControlAp<Object> {
    private String textAlign;
    private boolean autoTextWrap;
    private String lineHeight;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }
}
