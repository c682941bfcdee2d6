// Stand-in for the platform's org edit: a base-data edit of organizations.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
