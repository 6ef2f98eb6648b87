/*
 * Sends log messages to Android's Log, dropping those below a minimum level unless the platform
 * has that tag enabled. Each two-argument method passes a null throwable to its three-argument
 * form, and log() can skip the filter with forceLog.
 */
package io.fabric.sdk.android;

import android.util.Log;

public class DefaultLogger implements Logger {
  /**
   * Minimum level as an android.util.Log constant; INFO unless the constructor sets another.
   */
  private int logLevel;

  public DefaultLogger() {
    this.logLevel = Log.INFO;
  }

  public DefaultLogger(int level) {
    this.logLevel = level;
  }

  @Override
  public boolean isLoggable(String tag, int level) {
    // With the default INFO (4), a DEBUG (3) call fails 4 <= 3, so it prints only when
    // Log.isLoggable allows that tag.
    return this.logLevel <= level || Log.isLoggable(tag, level);
  }

  @Override
  public void e(String tag, String msg) {
    e(tag, msg, null);
  }

  @Override
  public void e(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, Log.ERROR)) {
      Log.e(tag, msg, tr);
    }
  }

  @Override
  public void d(String tag, String msg) {
    d(tag, msg, null);
  }

  @Override
  public void d(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, Log.DEBUG)) {
      Log.d(tag, msg, tr);
    }
  }

  @Override
  public void i(String tag, String msg) {
    i(tag, msg, null);
  }

  public void i(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, Log.INFO)) {
      Log.i(tag, msg, tr);
    }
  }

  @Override
  public void v(String tag, String msg) {
    v(tag, msg, null);
  }

  public void v(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, Log.VERBOSE)) {
      Log.v(tag, msg, tr);
    }
  }

  @Override
  public void w(String tag, String msg) {
    w(tag, msg, null);
  }

  @Override
  public void w(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, Log.WARN)) {
      Log.w(tag, msg, tr);
    }
  }

  @Override
  public void log(int level, String tag, String msg) {
    log(level, tag, msg, false);
  }

  @Override
  public void log(int level, String tag, String msg, boolean forceLog) {
    // forceLog prints at any level; Log.println takes no throwable.
    if (forceLog || isLoggable(tag, level)) {
      Log.println(level, tag, msg);
    }
  }
}
