// Stand-in for the platform's common filter column: its options and the values chosen by default.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<String> defaultValues = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    private String type;

    /** The column's kind ("enum": a choice of its combo items). */
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new ArrayList<>();
        for (Object v : values) {
            defaultValues.add(String.valueOf(v));
        }
    }
}
