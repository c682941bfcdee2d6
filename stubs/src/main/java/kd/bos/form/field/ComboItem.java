// Stand-in for the platform's option of a combo: caption and value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    private boolean disable;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    /** An option that may be disabled (shown, not choosable). */
    public ComboItem(LocaleString caption, String value, boolean disable, Object itemVisible) {
        // itemVisible is ignored here, while the platform's ComboItem keeps it.
        this(caption, value);
        this.disable = disable;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + " " + caption + (disable ? " (disabled)" : "");
    }
}
