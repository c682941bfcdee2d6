// Stand-in for the platform's design of a panel of fields: at run time a container of the fields' editors.
package kd.bos.metadata.form.container;


import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

public class FieldsetPanelAp extends ContainerAp<Object> {
    private String direction;
    private boolean wrap;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /** The panel at run time: a container of an editor per field. */
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp<?> item : getItems()) {
            Control control = item instanceof FieldAp && ((FieldAp) item).getField() != null
                    ? ((FieldAp) item).getField().buildServerEditor() : new Control();
            control.setKey(item.getKey());
            container.getItems().add(control);
        }
        return container;
    }
}
