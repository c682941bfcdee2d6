// Stand-in for the platform's edit of a material field.
package kd.bos.form.field;

public class MaterielEdit extends BasedataEdit {
}
