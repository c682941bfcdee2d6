// Stand-in for the platform's listener of the items (buttons) of a toolbar.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent e);
}
