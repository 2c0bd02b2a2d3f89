// Stand-in for the platform's multi-language text field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) {
        super(name);
    }

    @Override
    public Object defaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return new OrmLocaleValue("");
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof ILocaleString ? value : new OrmLocaleValue(value.toString());
    }
}
