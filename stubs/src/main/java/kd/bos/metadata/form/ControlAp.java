// Stand-in for the platform's design of a control in a form layout.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * createControl sends only id (the key when id is null), key, the name's locale value, visible and
 * lock; invisible, style, width, height, grow and shrink are stored but never sent.
 */
public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String visible;
    private boolean invisible;
    private String lock;
    private Style style;
    private LocaleString width;
    private LocaleString height;
    private int grow;
    private int shrink;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The form statuses in which the control shows (blank: never). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** The form statuses in which the control is locked. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    /** The control as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id == null ? key : id);
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("visible", visible);
        control.put("lock", lock);
        return control;
    }
}
