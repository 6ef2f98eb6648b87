package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.b.Prioritized;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.stat.b.TaskPriority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connDaoStoresReplacesAndFindsScoreRecords() {
        ConnDao dao = StatRoomDatabase.getInstance(app).connDao();
        ConnRecord record = new ConnRecord();
        record.serverIp = "10.0.0.7";
        record.score = 8;
        record.serverAttribute = "us:ny:free";
        dao.insert(record);
        record.score = 10;
        record.connTimes = 1;
        dao.insert(record);

        ConnRecord found = dao.findByServerIp("10.0.0.7");
        assertEquals(10, found.score);
        assertEquals(1, found.connTimes);
        assertEquals("us:ny:free", found.serverAttribute);
        assertEquals(1, dao.getAll().size());
        assertNull(dao.findByServerIp("10.0.0.8"));
    }

    @Test
    public void appTypeComesFromTheManifest() throws Exception {
        AppTypeManager.init(app);
        assertEquals(AppTypeManager.AppType.Master, AppTypeManager.getAppType());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("app_type", 102);
        AppTypeManager.init(app);
        assertEquals(AppTypeManager.AppType.Pro, AppTypeManager.getAppType());
    }

    @Test
    public void executorRunsQueuedTasksByPriorityAndLosesNone() throws Exception {
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
        CountDownLatch started = new CountDownLatch(threads);
        CountDownLatch releaseFirst = new CountDownLatch(1);
        CountDownLatch releaseRest = new CountDownLatch(1);
        for (int i = 0; i < threads; i++) {
            CountDownLatch hold = i == 0 ? releaseFirst : releaseRest;
            TaskExecutor.getInstance().execute(() -> {
                started.countDown();
                await(hold);
            });
        }
        assertTrue(started.await(5, TimeUnit.SECONDS));

        List<String> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(4);
        TaskExecutor.getInstance().execute(new Named("low", TaskPriority.LOW, order, done));
        TaskExecutor.getInstance().execute(() -> {
            order.add("plain");
            done.countDown();
        });
        TaskExecutor.getInstance().execute(new Named("immediate", TaskPriority.IMMEDIATE, order, done));
        TaskExecutor.getInstance().execute(new Named("high", TaskPriority.HIGH, order, done));
        releaseFirst.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        releaseRest.countDown();
        assertEquals(List.of("immediate", "high", "plain", "low"), order);
    }

    @Test
    public void remoteConfigValueWinsAndAMissingAssetGivesNull() throws Exception {
        File values = File.createTempFile("remote", ".json");
        Files.writeString(values.toPath(), "{\"promotion_config\": \"{\\\"enabled\\\": true}\"}");
        System.setProperty("remote.config", values.getPath());
        try {
            FirebaseConfigManager.init(app, 0);
        } finally {
            System.clearProperty("remote.config");
        }
        assertTrue(FirebaseConfigManager.getJsonObjectWithFallback("promotion_config.json").getBoolean("enabled"));

        assertNull(FirebaseConfigManager.getJsonObjectWithFallback("no_such_config"));
        assertTrue(ShadowLog.getLogsForTag("stat_FirebaseConfigManager").get(0).msg.contains("no_such_config.json"));
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
    }

    private static final class Named implements Runnable, Prioritized {
        final String name;
        final TaskPriority priority;
        final List<String> order;
        final CountDownLatch done;

        Named(String name, TaskPriority priority, List<String> order, CountDownLatch done) {
            this.name = name;
            this.priority = priority;
            this.order = order;
            this.done = done;
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            order.add(name);
            done.countDown();
        }
    }
}
