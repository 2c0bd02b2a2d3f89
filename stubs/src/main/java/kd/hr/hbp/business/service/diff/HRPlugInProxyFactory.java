// Replacement for the shared HR library's extension proxy factory. Extensions are registered per extension
// point (interface#method) by class name, in the JVM (the platform reads them from the extension metadata).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRPlugInProxyFactory {
    private static final Map<String, List<String>> EXTENSIONS = new ConcurrentHashMap<>();

    public static void register(String extPoint, String className) {
        EXTENSIONS.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(className);
    }

    public static void unregister(String extPoint) {
        EXTENSIONS.remove(extPoint);
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        List<T> extensions = new ArrayList<>();
        for (String name : EXTENSIONS.getOrDefault(extPoint, new ArrayList<>())) {
            try {
                extensions.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        return new HRPluginProxy<>(defaultPlugin, extensions);
    }
}
