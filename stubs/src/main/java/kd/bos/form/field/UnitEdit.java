// Stand-in for the platform's edit of a unit field.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
