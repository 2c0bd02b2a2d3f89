// Stand-in for the platform's service factory: the implementation of a service interface is the class of
// the same name with "Impl" added.
package kd.bos.service;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        try {
            return Class.forName(type.getName() + "Impl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
