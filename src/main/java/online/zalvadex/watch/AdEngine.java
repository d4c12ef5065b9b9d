package online.zalvadex.watch;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * Mesin ad-block berbasis filter (filters.gz). Dimuat dari cache lokal atau
 * fallback ke asset bawaan (filters.bin), lalu diperbarui berkala dari server.
 */
final class AdEngine {
    static final String URL = "https://app-server.example/app/filters.gz";
    /**
     * 8L << 20 = 8 MiB.
     */
    static final long MAX = 8L << 20;          // batas ukuran download
    static final long REFRESH_MS = 24L * 60 * 60 * 1000;

    /** Mesin filter network aktif (null selama belum selesai load dari cache/assets). */
    static volatile Filters filters;
    static String script = "";

    /** Total request yang ditolak filter ini (diagnostik). */
    static volatile int blocked;
    static volatile boolean loading;
    /** Waktu (ms epoch) terakhir kali cek-update di-inisiasi (anti spam). */
    static volatile long checkedAt;

    static File cache(Context c) { return new File(c.getFilesDir(), "filters.gz"); }

    // ── load ──────────────────────────────────────────────────────────────
    /** Baca filters.gz dari cache lokal (hasil update server terakhir), lalu
     *  fallback ke asset bawaan (filters.bin) kalau cache belum ada/korup. */
    static void load(Context ctx) {
        if (filters != null || loading) return;
        loading = true;
        new Thread(() -> {
            File cf = cache(ctx);
            Filters local = null;
            if (cf.isFile()) {
                try (FileInputStream fis = new FileInputStream(cf)) { local = new Filters(fis); }
                catch (Throwable ignored) { local = null; }
            }
            if (local == null) {
                try (InputStream a = ctx.getAssets().open("filters.bin")) { local = new Filters(a); }
                catch (Throwable ignored) {}
            }
            try (InputStream a = ctx.getAssets().open("cosmetic.js")) { script = new Scanner(a, "UTF-8").useDelimiter("\\A").next(); }
            catch (Throwable ignored) {}
            // If both the cache and the asset fail, filters stays null and block() lets every
            // request through.
            if (local != null) filters = local;
            loading = false;
            // Runs after the local load, so an update check happens even when no filters could be
            // read.
            refresh(ctx);
        }, "wt-filters").start();
    }

    // ── refresh berkala (~1x sehari) ──────────────────────────────────────
    /** Bandingkan waktu modif cache lokal vs If-Modified-Since ke server
     *  supaya tidak download ulang kalau memang sama persis. */
    static void refresh(Context ctx) {
        long now = System.currentTimeMillis();
        File cf = cache(ctx);
        // checkedAt of 0 means no check has run in this process yet. After one check, calls within
        // 24 h return early.
        if (now - checkedAt < REFRESH_MS && checkedAt != 0L) return;
        // On the first call, a cache file younger than 24 h counts as a fresh check, so startup
        // skips the network.
        if (checkedAt == 0L && cf.isFile() && now - cf.lastModified() < REFRESH_MS) { checkedAt = now; return; }
        checkedAt = now;
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(URL).openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(20000); c.setUseCaches(false);
                // Redirects are not followed, so any 3xx reply ends the check like any other
                // non-200 status.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "WatchTogether");
                // Sends the cache file's mtime. A 304 reply keeps the current filters and cache.
                if (cf.isFile()) c.setIfModifiedSince(cf.lastModified());
                if (c.getResponseCode() != 200) return; // 304 (tidak berubah) dll
                // Downloads into a separate file so that a broken or oversized download never
                // overwrites the working cache.
                File tmp = new File(ctx.getFilesDir(), "filters.gz.tmp");
                try (InputStream in = c.getInputStream(); FileOutputStream os = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16384]; long total = 0; int r;
                    // Going past MAX throws, which skips the parse and rename, so the cache and
                    // filters stay as they were.
                    while ((r = in.read(buf)) > 0) { total += r; if (total > MAX) throw new IOException("too big"); os.write(buf, 0, r); }
                }
                Filters nf;
                try (FileInputStream fis = new FileInputStream(tmp)) { nf = new Filters(fis); }
                // A download below these counts, or a failed rename, is discarded. filters is
                // replaced only after the new file has become the cache.
                if (nf.nNet > 1000 && nf.block.size() > 10000 && tmp.renameTo(cf)) filters = nf; // jangan ganti daftar matang dgn yang kosong/rusak
                else tmp.delete();
            } catch (Throwable ignored) {}
              finally { if (c != null) c.disconnect(); }
        }, "wt-filters-dl").start();
    }

    // ── helpers ───────────────────────────────────────────────────────────
    /** Jenis resource untuk filter: 1 script, 2 image, 4 stylesheet, 8 xhr,
     *  16 document, 32 media, 64 font, 0 lainnya. */
    static int typeOf(WebResourceRequest req) {
        // The file extension decides first. The Accept header is used only when the path gives no
        // match.
        String path = req.getUrl().getPath(); if (path == null) path = "";
        String pl = path.toLowerCase(Locale.ROOT);
        Map<String, String> h = req.getRequestHeaders();
        String acc = h == null ? null : h.get("Accept");
        // The header map may be case-sensitive, so both spellings are tried.
        if (acc == null && h != null) acc = h.get("accept");
        if (acc == null) acc = "";
        if (pl.endsWith(".js") || pl.endsWith(".mjs")) return Filters.T_SCRIPT;
        if (pl.endsWith(".css")) return Filters.T_CSS;
        // Matched on the lowercased path, so "/x/Banner.JPG" gives 2.
        if (pl.matches(".*\\.(png|jpe?g|gif|webp|svg|ico|avif|bmp)$")) return Filters.T_IMAGE;
        if (pl.matches(".*\\.(woff2?|ttf|otf|eot)$")) return Filters.T_FONT;
        if (pl.matches(".*\\.(mp4|webm|m3u8|ts|mp3|aac|m4s|mpd|vtt)$")) return Filters.T_MEDIA;
        if (acc.startsWith("text/html")) return Filters.T_FRAME;
        if (acc.startsWith("text/css")) return Filters.T_CSS;
        if (acc.startsWith("image/")) return Filters.T_IMAGE;
        if (acc.contains("javascript")) return Filters.T_SCRIPT;
        if (h != null && (h.containsKey("X-Requested-With") || acc.contains("json"))) return Filters.T_XHR;
        return 0;
    }

    /** true → blokir request ini. */
    static boolean block(WebResourceRequest req, String pageHost) {
        Filters eng = filters; if (eng == null) return false;
        Uri u = req.getUrl(); if (u == null) return false;
        // Other schemes, such as data:, blob: or file:, are never blocked.
        String sc = u.getScheme(); if (!"http".equals(sc) && !"https".equals(sc) && !"ws".equals(sc) && !"wss".equals(sc)) return false;
        try {
            // Any exception from the filter counts as "don't block", so a filter fault never
            // breaks page loading.
            return eng.shouldBlock(u.toString(), u.getHost(), pageHost, typeOf(req), false);
        } catch (Throwable t) { return false; }
    }

    /** true → popup/navigasi ini iklan menurut filter (mode popup). */
    static boolean blockPopup(String url, String opener) {
        Filters eng = filters; if (eng == null || url == null) return false;
        try {
            String host = Uri.parse(url).getHost();
            // Popup mode passes type 0, because no request headers exist here.
            return eng.shouldBlock(url, host, opener, 0, true);
        } catch (Throwable t) { return false; }
    }
}
