/*
 * Extends the inventory-query field translator so that stored field keys are shown as field names
 * in the request's language. create takes the language from the current request context.
 * headFieldTranslate handles header values, and entryFieldTranslate defers to the parent only when
 * a bill entity is named.
 */
package kd.scmc.im.business.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.im.formplugin.invquery.FieldFormTranslator;

/**
 * 字段多语言翻译：单据头、分录上保存的字段标识翻译为当前语言的字段名称；没有单据时不翻译
 */
public class FieldLangFormTranslator extends FieldFormTranslator {
    public static FieldLangFormTranslator create(IDataModel model) {
        return new FieldLangFormTranslator(model, RequestContext.get().getLang().name());
    }

    protected FieldLangFormTranslator(IDataModel model, String langName) {
        super(model, langName);
    }

    /**
     * 单据头字段标识翻译到显示字段
     */
    public void headFieldTranslate(String billEntity, String key, String displayKey) {
        Object value = model.getValue(key);
        // Nothing is written when no bill entity is named or the key field is blank, so the
        // display field keeps its old text.
        if (StringUtils.isBlank(billEntity) || StringUtils.isBlank(value)) {
            return;
        }
        String name = translate(langName, EntityMetadataCache.getDataEntityType(billEntity), value.toString());
        // A blank translation also leaves the display field as it was.
        if (StringUtils.isNotBlank(name)) {
            model.setValue(displayKey, name);
        }
    }

    @Override
    public void entryFieldTranslate(String entryKey, String billEntity, String key, String displayKey) {
        // With a blank bill entity the parent's entry translation is skipped entirely.
        if (StringUtils.isNotBlank(billEntity)) {
            super.entryFieldTranslate(entryKey, billEntity, key, displayKey);
        }
    }
}
