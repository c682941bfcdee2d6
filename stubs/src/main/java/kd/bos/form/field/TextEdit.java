// Stand-in for the platform's edit of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
