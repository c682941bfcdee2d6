// Stand-in for the platform's design metadata of a form: the controls of its layout (a list grid holds
// the list columns whose parent it is).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import standin.Metadata;

/**
 * Builds controls from the layout's JSON with id set equal to key, and defaults visible to all six
 * statuses. Each list column is then attached to its parent, which must be a list grid or the cast
 * throws; getItem throws on an unknown id.
 */
public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String number) {
        for (JSONObject c : Metadata.of(number).layout) {
            String type = c.getString("type");
            ControlAp<?> ap = "TabPageAp".equals(type) ? new TabPageAp() : "ButtonAp".equals(type) ? new ButtonAp()
                    : "ListGridViewAp".equals(type) ? new ListGridViewAp() : "ListColumnAp".equals(type) ? new ListColumnAp() : new ControlAp<Object>();
            ap.setId(c.getString("key"));
            ap.setKey(c.getString("key"));
            ap.setName(new LocaleString(c.getString("name")));
            ap.setParentId(c.getString("parent"));
            ap.setVisible(c.containsKey("visible") ? c.getString("visible") : "init,new,edit,view,submit,audit");
            ap.setInvisible(c.getBooleanValue("invisible"));
            items.add(ap);
        }
        for (ControlAp<?> item : items) {
            if (item instanceof ListColumnAp) {
                ((ListGridViewAp) getItem(item.getParentId())).getItems().add(item);
            }
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The control of the id. */
    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        throw new IllegalArgumentException("no control " + id);
    }
}
