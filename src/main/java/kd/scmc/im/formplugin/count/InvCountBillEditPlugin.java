/*
 * Count-bill edit plugin that, at listener registration, subscribes itself to the before-F7 event
 * of every base-data field on the header and in entries. It hands each such event to a new
 * InvCountBillBeforeF7Select built on the current view.
 */
package kd.scmc.im.formplugin.count;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.scmc.im.utils.FormUtils;

/**
 * 盘点单编辑插件：单据字段的F7过滤交给 InvCountBillBeforeF7Select
 */
public class InvCountBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, getModel().getDataEntityType());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        new InvCountBillBeforeF7Select(getView()).beforeF7Select(e);
    }
}
