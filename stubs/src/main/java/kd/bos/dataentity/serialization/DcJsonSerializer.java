// Stand-in for the platform's data object JSON serializer: the object's values, references as their ids.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.FormRunner;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object obj, Object option) {
        return JSON.toJSONString(FormRunner.plain(obj));
    }

    /** Fills the target object with the serialized values and returns it. */
    public Object deserializeFromString(String text, Object target) {
        DynamicObject obj = (DynamicObject) target;
        for (Map.Entry<String, Object> e : JSONObject.parseObject(text).entrySet()) {
            if (obj.getDynamicObjectType() == null || obj.getDynamicObjectType().getProperty(e.getKey()) != null) {
                obj.set(e.getKey(), e.getValue());
            }
        }
        return obj;
    }
}
