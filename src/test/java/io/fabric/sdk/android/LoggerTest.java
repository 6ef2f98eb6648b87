package io.fabric.sdk.android;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
  @Test
  public void logsAtItsLevelOrWhereAndroidWouldOrWhenForced() {
    Logger logger = new DefaultLogger(Log.WARN);
    logger.d("fabric", "debug");
    logger.i("fabric", "info");
    logger.w("fabric", "warn");
    logger.e("fabric", "error", new IllegalStateException());
    logger.log(Log.DEBUG, "fabric", "forced", true);
    logger.log(Log.VERBOSE, "fabric", "verbose");

    assertEquals("info warn error forced", ShadowLog.getLogsForTag("fabric").stream()
        .map(log -> log.msg).collect(Collectors.joining(" ")));
  }
}
