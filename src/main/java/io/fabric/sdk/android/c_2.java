package io.fabric.sdk.android;

import android.util.Log;

public class c_2 implements Logger {
  private int a;

  public c_2() {
    this.a = 4;
  }

  public c_2(int level) {
    this.a = level;
  }

  @Override
  public boolean isLoggable(String tag, int level) {
    return this.a <= level || Log.isLoggable(tag, level);
  }

  @Override
  public void e(String tag, String msg) {
    e(tag, msg, null);
  }

  @Override
  public void e(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, 6)) {
      Log.e(tag, msg, tr);
    }
  }

  @Override
  public void d(String tag, String msg) {
    d(tag, msg, null);
  }

  @Override
  public void d(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, 3)) {
      Log.d(tag, msg, tr);
    }
  }

  @Override
  public void i(String tag, String msg) {
    i(tag, msg, null);
  }

  public void i(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, 4)) {
      Log.i(tag, msg, tr);
    }
  }

  @Override
  public void v(String tag, String msg) {
    v(tag, msg, null);
  }

  public void v(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, 2)) {
      Log.v(tag, msg, tr);
    }
  }

  @Override
  public void w(String tag, String msg) {
    w(tag, msg, null);
  }

  @Override
  public void w(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, 5)) {
      Log.w(tag, msg, tr);
    }
  }

  @Override
  public void log(int level, String tag, String msg) {
    log(level, tag, msg, false);
  }

  @Override
  public void log(int level, String tag, String msg, boolean forceLog) {
    if (forceLog || isLoggable(tag, level)) {
      Log.println(level, tag, msg);
    }
  }
}
