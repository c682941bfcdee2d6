// Stand-in for the platform's multi-language text field: holds a LocaleString.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object getDefaultValue() {
        return new LocaleString("");
    }

    @Override
    protected Object convert(Object value) {
        return value == null || value instanceof LocaleString ? value : new LocaleString(value.toString());
    }
}
