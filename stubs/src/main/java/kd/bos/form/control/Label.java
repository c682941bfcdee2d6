// Stand-in for the platform's label: the text it shows is recorded.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        record("text " + text);
    }
}
