// Stand-in for the platform's setting of a grid column: its field, caption, width and whether it hides.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {
    private String fieldKey;
    private LocaleString fieldName;
    private int colWidth;
    private boolean freeze;
    private boolean hide;
    private String textAlign;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
