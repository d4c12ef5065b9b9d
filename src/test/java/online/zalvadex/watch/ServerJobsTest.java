package online.zalvadex.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that reach the app's server, here its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final File served = new File(AppServer.DATA, "filters.gz");

    @Before public void server() throws Exception {
        AppServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    void serve(int hosts, int rules, long age) throws Exception {
        List<String> lines = new ArrayList<>(List.of("WTF1 served"));
        for (int i = 0; i < hosts; i++) lines.add("H\tads" + i + ".net");
        for (int i = 0; i < rules; i++) lines.add("N\t\t0\t\t\tbanner" + i + "\t/banner" + i + "/");
        served.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(served)) { o.write(AdBlockingTest.gz(lines.toArray(new String[0]))); }
        served.setLastModified(System.currentTimeMillis() - age);
    }

    void refresh() throws InterruptedException {
        AdEngine.checkedAt = 0;
        AdEngine.refresh(app);
        Await.threads("wt-filters-dl");
    }

    @Test public void filterUpdates() throws Exception {
        Filters current = AdBlockingTest.filters("H\tads.net");
        AdEngine.filters = current;
        serve(10001, 1000, 0);
        refresh();
        assertSame(current, AdEngine.filters);
        assertFalse(AdEngine.cache(app).exists());
        serve(10001, 1001, 0);
        refresh();
        assertEquals("served", AdEngine.filters.version);
        assertEquals(served.length(), AdEngine.cache(app).length());
        AdEngine.filters = current;
        serve(10001, 1001, 48 * 3600_000L);
        AdEngine.cache(app).setLastModified(System.currentTimeMillis() - 25 * 3600_000L);
        refresh();
        assertSame(current, AdEngine.filters);
    }

    @Test public void tokenIsPostedWithTheDevice() throws Exception {
        String device = Notif.deviceId(app), token = "tok:" + "x".repeat(30);
        Notif.setEnabled(app, true);
        Await.until(() -> Fcm.token(app).equals(AppServer.token(device)));
        FcmService fcm = Robolectric.setupService(FcmService.class);
        fcm.onNewToken(token);
        Await.until(() -> token.equals(AppServer.token(device)));
        fcm.onNewToken("bad token " + "x".repeat(30));
        Await.threads("wt-fcm");
        assertEquals(token, Fcm.token(app));
        assertEquals(token, AppServer.token(device));
    }

    @Test public void pollShowsQueuedNotifications() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotifyJob job = Robolectric.setupService(NotifyJob.class);
        String device = Notif.deviceId(app);
        AppServer.queue(device, new JSONObject().put("type", "support").put("body", "We fixed it"));
        AppServer.queue(device, new JSONObject().put("type", "missing").put("name", "Ana").put("room", "abcd1234"));
        job.poll();
        assertNotNull(shadowOf(nm).getNotification("wt-support", 2));
        assertNull(shadowOf(nm).getNotification("wt-abcd1234", 1));
        Notif.setEnabled(app, true);
        AppServer.queue(device, new JSONObject().put("type", "missing").put("name", "Ana").put("room", "abcd1234"));
        job.poll();
        assertNotNull(shadowOf(nm).getNotification("wt-abcd1234", 1));
    }
}
