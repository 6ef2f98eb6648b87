/* Stand-in for Fabric's Logger interface (Fabric is not served here): the members that io.fabric.sdk.android.DefaultLogger implements. */
package io.fabric.sdk.android;

public interface Logger {
    boolean isLoggable(String tag, int level);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void i(String tag, String msg);

    void v(String tag, String msg);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void log(int level, String tag, String msg);

    void log(int level, String tag, String msg, boolean forceLog);
}
