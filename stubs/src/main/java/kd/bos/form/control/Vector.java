// Stand-in for the platform's vector icon control: its font class shows its state.
package kd.bos.form.control;

public class Vector extends Control {
    public void setFontClass(String fontClass) {
        record("font " + fontClass);
    }
}
