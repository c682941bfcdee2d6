// Stand-in for the platform's edit of an item-class field (a reference whose entity a type field names).
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
