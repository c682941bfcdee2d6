// Stand-in for the platform's log.
package kd.bos.logging;

/**
 * Declares only the info, warn and error levels.
 */
public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
