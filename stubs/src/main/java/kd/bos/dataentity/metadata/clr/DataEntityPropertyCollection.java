// Stand-in for the platform's property list of a type, with look-up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean tryGetValue(String name, kd.bos.dataentity.RefObject<IDataEntityProperty> property) {
        property.setValue(get(name));
        return property.getValue() != null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
