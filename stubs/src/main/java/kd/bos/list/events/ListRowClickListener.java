// Stand-in for the platform's listener of the clicked (selected) rows of a list control.
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
