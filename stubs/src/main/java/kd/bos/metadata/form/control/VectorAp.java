// Stand-in for the platform's design of a vector icon.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * createControl adds only fontClass to the base map; size, color and alignment are stored but not
 * sent.
 */
public class VectorAp extends ControlAp<Object> {
    private String fontClass;
    private int fontSize;
    private String foreColor;
    private String alignSelf;

    public void setfontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("fontClass", fontClass);
        return control;
    }
}
