// Stand-in for the platform's design metadata of a form: the controls of its layout.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;
import standin.Metadata;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String number) {
        for (JSONObject c : Metadata.of(number).layout) {
            ControlAp<?> ap = "TabPageAp".equals(c.getString("type")) ? new TabPageAp()
                    : "ButtonAp".equals(c.getString("type")) ? new ButtonAp() : new ControlAp<Object>();
            ap.setId(c.getString("key"));
            ap.setKey(c.getString("key"));
            ap.setName(new LocaleString(c.getString("name")));
            ap.setParentId(c.getString("parent"));
            ap.setVisible(c.containsKey("visible") ? c.getString("visible") : "init,new,edit,view,submit,audit");
            ap.setInvisible(c.getBooleanValue("invisible"));
            items.add(ap);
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
