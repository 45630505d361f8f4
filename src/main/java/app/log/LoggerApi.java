/*
 * Logging contract with debug, info and error levels, each taking a tag and a message.
 */
package app.log;

public interface LoggerApi {

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void error(String tag, String msg);
}
