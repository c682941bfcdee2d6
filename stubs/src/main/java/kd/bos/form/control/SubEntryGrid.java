// Stand-in for the platform's grid of a sub-entry: it shows the rows of the focused parent row.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
