// Stand-in for the platform's log factory: warnings and errors go to standard error.
package kd.bos.logging;

/**
 * Every log returned drops info messages; warnings and errors print to standard error, prefixed
 * with the level and the simple class name or given name.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String message) {
            }

            public void info(String format, Object... args) {
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(String message, Throwable e) {
                warn(message + e);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable e) {
                error(message + ": " + e);
            }

            public void error(Throwable e) {
                error(String.valueOf(e));
            }
        };
    }
}
