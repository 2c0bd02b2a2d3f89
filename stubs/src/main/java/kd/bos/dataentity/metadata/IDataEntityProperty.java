// Stand-in for the platform's data entity property.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    default Object getValue(DynamicObject obj) {
        return obj.get(getName());
    }

    default void setValue(DynamicObject obj, Object value) {
        obj.set(getName(), value);
    }

    /** Value a new object starts with (stand-in internals). */
    default Object defaultValue(DynamicObject owner) {
        return null;
    }

    /** Value as this property keeps it (stand-in internals). */
    default Object convert(Object value) {
        return value;
    }
}
