// Replacement for the shared payroll library's micro-service calls: the service of the named application
// is the class kd.<cloud>.<app>.mservice.<service name without its leading I>Impl (cloud: swc, sit, hr,
// hrmp), and its method of that name and argument count is called.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {
    private static final String[] CLOUDS = {"swc", "sit", "hr", "hrmp"};

    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeHRService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    private static Object invoke(String app, String service, String method, Object[] args) {
        Class<?> impl = null;
        for (String cloud : CLOUDS) {
            try {
                impl = Class.forName("kd." + cloud + "." + app + ".mservice." + service.replaceFirst("^I(?=[A-Z])", "")
                    + "Impl");
                break;
            } catch (ClassNotFoundException e) {
                // next cloud
            }
        }
        if (impl == null) {
            throw new IllegalStateException("no service " + app + "." + service);
        }
        int n = args == null ? 0 : args.length;
        for (Method m : impl.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == n) {
                try {
                    return m.invoke(impl.getDeclaredConstructor().newInstance(), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " on " + impl.getName());
    }
}
