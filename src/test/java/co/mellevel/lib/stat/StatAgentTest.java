package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import java.util.List;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {
    @Test
    public void eventIsCachedThenFlushedWhenTheSessionStarts() throws Exception {
        // the app as it starts: its Application set up the cache and Flurry, whose session begins with an activity
        Application app = RuntimeEnvironment.getApplication();
        EventDao dao = StatRoomDatabase.getInstance(null).cacheDao();
        for (List<StatEvent> left = dao.getEvents(100); !left.isEmpty(); left = dao.getEvents(100)) {
            dao.delete(left.toArray(new StatEvent[0]));
        }
        StatAgent.logEvent(app, "vpn_test_event", "country", "DE");

        List<StatEvent> cached = waitForEvents(1);
        assertEquals("vpn_test_event", cached.get(0).eventId);
        assertEquals("{\"country\":\"DE\"}", cached.get(0).eventValue);

        AppStart.start(AppStart.launcher());
        waitForEvents(0);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("event vpn_test_event") && log.msg.contains("country=DE")));
    }

    private static List<StatEvent> waitForEvents(int count) throws InterruptedException {
        List<StatEvent> events = null;
        for (int i = 0; i < 100; i++) {
            events = StatRoomDatabase.getInstance(null).cacheDao().getEvents(10);
            if (events.size() == count) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertEquals(count, events.size());
        return events;
    }
}
