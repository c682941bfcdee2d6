// Stand-in for the platform's design of an icon.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * The image settings are stored but left out of createControl.
 */
public class IconAp extends ControlAp<Object> {
    private String imageKey;
    private String radius;
    private boolean imageZoom;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setImageZoom(boolean imageZoom) {
        this.imageZoom = imageZoom;
    }
}
