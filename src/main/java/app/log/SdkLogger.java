/*
 * Writes tagged Android log lines, framing each message in box-drawing characters and appending a
 * bracket marker. One static flag, off by default, gates all three levels for every instance.
 * getInstance lazily builds a single shared logger with the default tag.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

public class SdkLogger implements LoggerApi {

    public static SdkLogger instance;

    /**
     * Static, so calling setLogEnabled on any instance switches logging for all of them.
     */
    public static boolean logEnabled = false;


    public String tag = "NBBleSDK::";

    public SdkLogger() {}


    public SdkLogger(String tag) {
        this.tag = tag;
    }


    /**
     * Double-checked locking creates the shared instance only once.
     */
    public static SdkLogger getInstance() {
        if (instance == null) {
            synchronized (SdkLogger.class) {
                if (instance == null) {
                    instance = new SdkLogger(
                            "NBBleSDK::");
                }
            }
        }
        return instance;
    }

    public void setLogEnabled(boolean enable){
        logEnabled = enable;
    }

    public void debug(String tag, String msg) {
        if (!logEnabled) return;
        // An empty or null tag falls back to the instance tag. The stack frame taken here is
        // passed to formatStackElement.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
        Log.d(TextUtils.isEmpty(tag)?this.tag:tag,
                new StringBuilder().append(formatMessage(msg)).append(formatStackElement(stackTraceElement)).toString());
    }


    public void info(String tag, String msg) {
        if (!logEnabled) return;
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
        Log.i(TextUtils.isEmpty(tag)?this.tag:tag,
                new StringBuilder().append(formatMessage(msg)).append(formatStackElement(stackTraceElement)).toString());
    }


    public void error(String tag, String msg) {
        if (!logEnabled) return;
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
        Log.e(TextUtils.isEmpty(tag)?this.tag:tag,
                new StringBuilder().append(formatMessage(msg)).append(formatStackElement(stackTraceElement)).toString());
    }


    /**
     * Example: msg "hi" becomes a space and newline, a top border line, "║ hi", and a bottom
     * border line.
     */
    public final String formatMessage(String msg) {
        StringBuilder builder = new StringBuilder();
        builder.append(" \n")
                .append("\u2554\u2550\u2550\u2550\u2550")
                .append("\n")
                .append("\u2551 ")
                .append(msg)
                .append("\n")
                .append("\u255A\u2550\u2550\u2550");
        return builder.toString();
    }

    /**
     * Returns the fixed text "[ ] " whatever element it is given.
     */
    public static String formatStackElement(StackTraceElement stackTraceElement) {
        StringBuilder builder = new StringBuilder();
        builder.append("[")
                .append(" ] ");
        return builder.toString();
    }

}
