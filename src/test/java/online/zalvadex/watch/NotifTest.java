package online.zalvadex.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The page's notification settings, and the notifications themselves. */
@RunWith(RobolectricTestRunner.class)
public class NotifTest {
    final Application app = RuntimeEnvironment.getApplication();
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
    MainActivity a;
    MainActivity.App page;

    @Before public void start() {
        AdEngine.checkedAt = System.currentTimeMillis();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.App) shadowOf(a.web).getJavascriptInterface("App");
    }

    @Test public void pageSwitchesNotifications() {
        assertEquals(Notif.deviceId(app), page.deviceId());
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.setNotify(true);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(page.notifyEnabled());
        assertNotNull(jobs.getPendingJob(Notif.JOB_ID));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Fcm.token(app));
        page.setSupportWait(true);
        page.setNotify(false);
        assertNotNull(jobs.getPendingJob(Notif.JOB_ID));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Fcm.token(app));
        page.setSupportWait(false);
        page.setNotify(true);
        page.setNotify(false);
        assertNull(jobs.getPendingJob(Notif.JOB_ID));
        assertEquals("", Fcm.token(app));
    }

    @Test public void pageGetsTokenAndScrolls() {
        page.fcmToken();
        assertEquals("typeof onAppToken=='function'&&onAppToken(\"" + Fcm.token(app) + "\")", shadowOf(a.web).getLastEvaluatedJavascript());
        a.web.scrollTo(0, 40);
        assertEquals("typeof onAppScroll=='function'&&onAppScroll(0,40," + a.web.maxScrollX() + "," + a.web.maxScrollY() + ")",
                shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test public void pushMessagesAndTheirIntents() {
        FcmService fcm = Robolectric.setupService(FcmService.class);
        fcm.onMessageReceived(new RemoteMessage(Map.of("type", "missing", "name", "Ana", "room", "abcd1234")));
        fcm.onMessageReceived(new RemoteMessage(Map.of("type", "support", "body", "Hi")));
        assertEquals(1, nm.size());
        Notif.setEnabled(app, true);
        fcm.onMessageReceived(new RemoteMessage(Map.of("type", "missing", "name", "Ana", "room", "AB")));
        assertEquals(1, nm.size());
        fcm.onMessageReceived(new RemoteMessage(Map.of("type", "missing", "name", "Ana", "room", "abcd1234")));
        Intent open = shadowOf(nm.getNotification("wt-abcd1234", 1).contentIntent).getSavedIntent();
        assertEquals("https://roomie.example/r/abcd1234", MainActivityTest.loaded(open));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test public void supportReplyIsCutAndEndsTheWait() {
        Notif.setSupWait(app, true);
        Notif.showSupport(app, "x".repeat(300));
        assertEquals(140, nm.getNotification("wt-support", 2).extras.getCharSequence(Notification.EXTRA_TEXT).length());
        assertFalse(Notif.supWait(app));
        assertNull(jobs.getPendingJob(Notif.JOB_ID));
    }

    @Test public void jobCancelsItselfWhenNothingIsActive() {
        Notif.schedule(app);
        assertFalse(Robolectric.setupService(NotifyJob.class).onStartJob(null));
        assertNull(jobs.getPendingJob(Notif.JOB_ID));
    }
}
