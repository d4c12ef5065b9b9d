package online.zalvadex.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBlockingTest {
    MainActivity a;
    WebViewClient client;

    static WebResourceRequest req(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static byte[] gz(String... lines) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (OutputStream o = new GZIPOutputStream(b)) { o.write(String.join("\n", lines).getBytes("UTF-8")); }
        return b.toByteArray();
    }

    static Filters filters(String... records) throws IOException {
        return new Filters(new ByteArrayInputStream(gz("WTF1 test", String.join("\n", records))));
    }

    /** Starts the app with its own assets loaded, and no update check. */
    @Before public void start() throws Exception {
        AdEngine.filters = null;
        AdEngine.checkedAt = System.currentTimeMillis();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.threads("wt-filters");
        Await.until(() -> AdBlock.size() > 0);
        client = shadowOf(a.web).getWebViewClient();
        client.onPageStarted(a.web, "https://news.site.example/today", null);
    }

    @Test public void listedHostAndFilteredUrlGetTheEmptyAnswer() {
        assertEquals(204, client.shouldInterceptRequest(a.web, req("https://ad.doubleclick.net/x", Map.of())).getStatusCode());
        assertEquals(204, client.shouldInterceptRequest(a.web, req("https://cdn.site.example/banner/top.png", Map.of())).getStatusCode());
        assertNull(client.shouldInterceptRequest(a.web, req("https://cdn.site.example/app.js", Map.of())));
    }

    @Test public void popupNavigationIsDropped() {
        assertTrue(client.shouldOverrideUrlLoading(a.web, req("https://popads.net/go", Map.of())));
        assertFalse(client.shouldOverrideUrlLoading(a.web, req("https://roomie.example/r/abcd", Map.of())));
    }

    @Test public void finishedPageGetsItsCosmeticScript() {
        client.onPageStarted(a.web, "https://roomie.example/r/abcd", null);
        client.onPageFinished(a.web, "https://roomie.example/r/abcd");
        String js = shadowOf(a.web).getLastEvaluatedJavascript();
        assertTrue(js.startsWith(AdEngine.script + "({\"g\":true,\"css\":\".sponsor-box\""));
        assertTrue(js.endsWith(",\".ad-banner\\n.adsbygoogle\")"));
    }

    @Test public void filtersParsing() throws IOException {
        assertThrows(IOException.class, () -> new Filters(new ByteArrayInputStream(gz("WTF2", "H\tads.net"))));
        Filters f = filters("H\tads.net", "Hads.org", "N\t\t0\t\tbanner\t/banner/", "N\t\tx\t\t\t\t/ad\tx/", "S\t.nokey");
        assertEquals("test", f.version);
        assertEquals(Set.of("ads.net"), f.block);
        assertEquals(1, f.nNet);
        assertEquals(0, f.noTok.get(0).types);
        assertTrue(f.hide.isEmpty());
    }

    @Test public void hostListWalksSubdomainsDownToTwoLabels() throws Exception {
        Field hosts = AdBlock.class.getDeclaredField("hosts");
        hosts.setAccessible(true);
        hosts.set(null, new HashSet<>(Set.of("ads.foo.com", "com")));
        try {
            assertTrue(AdBlock.isAd("z.y.ADS.foo.com."));
            assertFalse(AdBlock.isAd("foo.com"));
            assertFalse(AdBlock.isAd("x.com"));
        } finally { hosts.set(null, null); }
    }

    @Test public void allowListThirdPartyAndTypes() throws IOException {
        Filters f = filters("H\tads.net", "A\tok.ads.net", "N\t3\t1\t\t\tpagead\t/pagead/", "N\t\t0\t\t\tpromo\t/promo/");
        assertTrue(f.shouldBlock("https://x.ads.net/", "x.ads.net", "page.com", 0, false));
        assertFalse(f.shouldBlock("https://ok.ads.net/", "ok.ads.net", "page.com", 0, false));
        assertTrue(f.shouldBlock("https://ok.ads.net/promo/", "ok.ads.net", "page.com", 0, false));
        assertEquals("example.com", Filters.site("a.b.example.com"));
        assertEquals("bbc.co.uk", Filters.site("news.bbc.co.uk"));
        assertTrue(f.shouldBlock("https://cdn.other.com/pagead/a.js", "cdn.other.com", "www.page.com", 1, false));
        assertFalse(f.shouldBlock("https://img.page.com/pagead/a.js", "img.page.com", "www.page.com", 1, false));
        assertFalse(f.shouldBlock("https://cdn.other.com/pagead/a.png", "cdn.other.com", "www.page.com", 2, false));
        assertEquals(2, AdEngine.typeOf(req("https://x.com/Banner.JPG", Map.of("Accept", "text/css"))));
        assertEquals(16, AdEngine.typeOf(req("https://x.com/page", Map.of("accept", "text/html"))));
        assertEquals(8, AdEngine.typeOf(req("https://x.com/api", Map.of("X-Requested-With", "app"))));
        assertEquals(0, AdEngine.typeOf(req("https://x.com/api", null)));
    }

    @Test public void domainsExceptionsAndPopups() throws IOException {
        Filters f = filters("H\tads.net", "P\tpopads.net", "N\t\t0\tnews.com\tlive.news.com\tbanner\t/banner/",
                "N\te\t0\t\t\tbanner\t/banner/ok", "N\tep\t0\t\t\tads\tads\\.net/keep", "N\tp\t0\t\t\tpopunder\t/popunder");
        assertTrue(f.shouldBlock("https://cdn.x.com/banner/a", "cdn.x.com", "www.news.com", 0, false));
        assertFalse(f.shouldBlock("https://cdn.x.com/banner/a", "cdn.x.com", "live.news.com", 0, false));
        assertFalse(f.shouldBlock("https://cdn.x.com/banner/a", "cdn.x.com", "other.com", 0, false));
        assertFalse(f.shouldBlock("https://cdn.x.com/banner/ok", "cdn.x.com", "www.news.com", 0, false));
        assertTrue(f.shouldBlock("https://ads.net/keep", "ads.net", "page.com", 0, false));
        assertFalse(f.shouldBlock("https://ads.net/keep", "ads.net", "page.com", 0, true));
        assertTrue(f.shouldBlock("https://popads.net/x", "popads.net", "popads.net", 0, true));
        assertFalse(f.shouldBlock("https://ads.net/x", "ads.net", "ads.net", 0, true));
        assertTrue(f.shouldBlock("https://ads.net/x", "ads.net", "page.com", 0, true));
        assertTrue(f.shouldBlock("https://x.com/popunder", "x.com", "page.com", 0, true));
        assertFalse(f.shouldBlock("https://x.com/popunder", "x.com", "page.com", 0, false));
    }

    @Test public void cosmeticForUnhideGenericAndScriptlets() throws IOException {
        Filters f = filters("S\ta.site.com\t.top", "S\tsite.com\t.side", "X\ta.site.com\t.side", "X\tb.site.com\t*GENERIC*",
                "J\ta.site.com\t\"s1\"", "J\tsite.com\t\"s1\"", "J\tsite.com\t\"s2\"");
        assertEquals("{\"g\":true,\"css\":\".top\",\"js\":[\"s1\",\"s2\"]}", f.cosmeticFor("a.site.com"));
        assertEquals("{\"g\":false,\"css\":\".side\",\"js\":[\"s1\",\"s2\"]}", f.cosmeticFor("b.site.com"));
    }

    @Test public void loadTakesTheCacheBeforeTheAsset() throws Exception {
        try (OutputStream o = new FileOutputStream(AdEngine.cache(a))) { o.write(gz("WTF1 cached")); }
        AdEngine.filters = null;
        AdEngine.load(RuntimeEnvironment.getApplication());
        Await.until(() -> AdEngine.filters != null);
        assertEquals("cached", AdEngine.filters.version);
        try (OutputStream o = new FileOutputStream(AdEngine.cache(a))) { o.write(gz("broken")); }
        AdEngine.filters = null;
        AdEngine.load(a);
        Await.until(() -> AdEngine.filters != null);
        assertEquals("2026-12-16", AdEngine.filters.version);
    }
}
