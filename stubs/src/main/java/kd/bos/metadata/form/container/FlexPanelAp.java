// Stand-in for the platform's design of a flex panel: its layout settings and its controls.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp<Object> {
    private String direction;
    private String alignItems;
    private String justifyContent;
    private String overflow;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }
}
