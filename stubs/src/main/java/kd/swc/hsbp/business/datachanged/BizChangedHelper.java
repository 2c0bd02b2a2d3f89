// Replacement for the shared payroll library's business change marks: the fields of a data object marked as changed.
package kd.swc.hsbp.business.datachanged;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BizChangedHelper {
    private static final Map<DynamicObject, Set<String>> CHANGED = Collections.synchronizedMap(new WeakHashMap<>());

    public enum OperateEnum {
        ADD, REMOVE, RETAIN
    }

    public static void operateBizChangedSet(DynamicObject dataEntity, List<String> fields, OperateEnum operate) {
        Set<String> changed = CHANGED.computeIfAbsent(dataEntity, k -> new LinkedHashSet<>());
        switch (operate) {
            case ADD:
                changed.addAll(fields);
                break;
            case REMOVE:
                changed.removeAll(fields);
                break;
            default:
                changed.retainAll(fields);
                break;
        }
    }

    public static Set<String> getBizChangedSet(DynamicObject dataEntity) {
        return CHANGED.getOrDefault(dataEntity, Collections.emptySet());
    }
}
