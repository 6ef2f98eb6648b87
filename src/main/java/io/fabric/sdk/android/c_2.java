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
  public boolean a(String tag, int level) {
    return this.a <= level || Log.isLoggable(tag, level);
  }

  @Override
  public void b(String tag, String msg) {
    b(tag, msg, null);
  }

  @Override
  public void b(String tag, String msg, Throwable tr) {
    if (a(tag, 6)) {
      Log.e(tag, msg, tr);
    }
  }

  @Override
  public void c(String tag, String msg) {
    c(tag, msg, null);
  }

  @Override
  public void c(String tag, String msg, Throwable tr) {
    if (a(tag, 3)) {
      Log.d(tag, msg, tr);
    }
  }

  @Override
  public void d(String tag, String msg) {
    d(tag, msg, null);
  }

  public void d(String tag, String msg, Throwable tr) {
    if (a(tag, 4)) {
      Log.i(tag, msg, tr);
    }
  }

  @Override
  public void e(String tag, String msg) {
    e(tag, msg, null);
  }

  public void e(String tag, String msg, Throwable tr) {
    if (a(tag, 2)) {
      Log.v(tag, msg, tr);
    }
  }

  @Override
  public void a(String tag, String msg) {
    a(tag, msg, null);
  }

  @Override
  public void a(String tag, String msg, Throwable tr) {
    if (a(tag, 5)) {
      Log.w(tag, msg, tr);
    }
  }

  @Override
  public void a(int level, String tag, String msg) {
    a(level, tag, msg, false);
  }

  @Override
  public void a(int level, String tag, String msg, boolean forceLog) {
    if (forceLog || a(tag, level)) {
      Log.println(level, tag, msg);
    }
  }
}
