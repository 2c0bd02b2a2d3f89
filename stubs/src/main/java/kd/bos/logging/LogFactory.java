// Stand-in for the platform's log factory: logs to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, String message, Object... args) {
                StringBuilder s = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
                // Arguments are appended after the message here rather than filling its {}
                // placeholders as on the platform.
                for (Object a : args) {
                    s.append(' ').append(a);
                }
                System.err.println(s);
            }

            @Override
            public void info(String message) {
                print("INFO", message);
            }

            @Override
            public void info(String message, Object... args) {
                print("INFO", message, args);
            }

            @Override
            public void warn(String message) {
                print("WARN", message);
            }

            @Override
            public void warn(String message, Object... args) {
                print("WARN", message, args);
            }

            @Override
            public void error(String message) {
                print("ERROR", message);
            }

            @Override
            public void error(String message, Throwable t) {
                print("ERROR", message, t);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", String.valueOf(t));
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            @Override
            public void debug(String message) {
            }

            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
