// Stand-in for the platform's toolbar: the host tells a clicked item to the form's plug-ins.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    /**
     * The listener is dropped here, while the platform's Toolbar keeps it and calls it on each
     * item click.
     */
    public void addItemClickListener(ItemClickListener listener) {
    }
}
