package online.zalvadex.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import appserver.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: run alone, this launches the app under Robolectric, with the server stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void server() throws Exception { AppServer.start(); }

    static String loaded(Intent i) {
        return shadowOf(Robolectric.buildActivity(MainActivity.class, i).setup().get().web).getLastLoadedUrl();
    }

    @Test public void launcherOpensTheRoomApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://roomie.example/", loaded(launch));
        assertEquals("https://roomie.example/r/abcd", loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://roomie.example/r/abcd"))));
    }

    @Test public void resourcesResolveByRJavaIds() {
        assertEquals("Roomie", app.getString(R.string.app_name));
        assertNotNull(app.getDrawable(R.drawable.ic_stat_heart));
    }
}
