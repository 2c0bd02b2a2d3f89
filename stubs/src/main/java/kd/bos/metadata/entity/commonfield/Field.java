// Stand-in for the platform's field design metadata: a key and the editor it shows as.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field {
    private String id;
    private String key;
    private boolean enableNull;
    private Object defValue;
    private boolean zeroShow;
    private EntityMetadata entityMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The editor control of this kind of field (stand-in internals). */
    public abstract FieldEdit createEdit();
}
