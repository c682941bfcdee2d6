/*
 * Form helpers that read an operation's key and wire a plugin to control events. F7 registration
 * walks the entity type recursively, so base-data fields in entries, and in entries nested inside
 * them, are reached too.
 */
package kd.scmc.im.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单工具类
 */
public class FormUtils {
    /**
     * 操作前事件的操作编码
     */
    public static String getOpKey(BeforeDoOperationEventArgs args) {
        // The event source must be a FormOperate; any other source fails with a
        // ClassCastException.
        return ((FormOperate) args.getSource()).getOperateKey();
    }

    /**
     * 插件监听这些控件的点击事件
     */
    public static void addClickListener(AbstractFormPlugin plugin, String... keys) {
        plugin.addClickListeners(keys);
    }

    /**
     * 插件监听单据头及分录的全部基础资料字段的F7选择前事件
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                // Entry properties are followed into their row type; properties that are neither
                // entries nor base data are ignored.
                addF7Listener(plugin, ((EntryProp) p).getDynamicCollectionItemPropertyType());
            } else if (p instanceof BasedataProp) {
                addF7Listener(plugin, p.getName());
            }
        }
    }

    /**
     * 插件监听这些基础资料字段的F7选择前事件
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, String... keys) {
        for (String key : keys) {
            Control control = plugin.getView().getControl(key);
            // Keys with no control, or whose control is not a BasedataEdit, are skipped without
            // error.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(plugin);
            }
        }
    }
}
