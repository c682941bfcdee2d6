// Stand-in for the platform's ways a grid shows its rows.
package kd.bos.form.control;

public enum EntryViewType {
    ListView, TiledView
}
