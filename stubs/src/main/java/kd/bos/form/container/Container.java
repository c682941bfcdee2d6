// Stand-in for the platform's container control: the controls it holds.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Object> names = new java.util.HashMap<>();

    public List<Control> getItems() {
        return items;
    }

    /** Controls built at run time (as the client gets them) are added at the end. */
    public void addControls(List<Map<String, Object>> controls) {
        insertControls(items.size(), controls);
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        int at = Math.min(index, items.size());
        for (Map<String, Object> c : controls) {
            Control control = new Control();
            control.setKey(String.valueOf(c.get("key") != null ? c.get("key") : c.get("id")));
            control.setView(getView());
            names.put(control.getKey(), c.get("name"));
            items.add(at++, control);
        }
        record("items " + keys());
    }

    public void deleteControls(String... keys) {
        List<String> deleted = java.util.Arrays.asList(keys);
        items.removeIf(c -> deleted.contains(c.getKey()));
        record("items " + keys());
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Control c : items) {
            keys.add(names.get(c.getKey()) == null ? c.getKey() : c.getKey() + " " + names.get(c.getKey()));
        }
        return keys;
    }
}
