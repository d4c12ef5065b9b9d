package online.zalvadex.watch;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Pemblokir iklan berbasis daftar host (adhosts.bin, sudah dikompres
 * GZIP di assets). Semua fungsi static.
 */
final class AdBlock {
    /** Di-load sekali di background. */
    private static volatile HashSet<String> hosts;

    /** Total request yang diblokir. */
    static volatile int blocked;

    /**
     * Only a published set stops a reload. The set is filled off the main thread and assigned
     * whole, so isAd() never reads a half-built set.
     */
    static void load(Context ctx) {
        if (hosts != null) return;
        new Thread(() -> {
            HashSet<String> h = new HashSet<>(60000);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(ctx.getAssets().open("adhosts.bin")), "UTF-8"), 65536)) {
                String line; while ((line = r.readLine()) != null) { if (!line.isEmpty()) h.add(line); }
            } catch (Exception ignored) {}
            // Assigned even when reading failed, so a missing or broken asset leaves an empty or
            // partial set instead of null.
            hosts = h;
        }, "adblock-load").start();
    }

    /** URL berakhiran host ad → true (blokir). Cocokkan host persis ataupun
     *  diblokir seluruh subdomain-nya selama titik hapus dari kiri: jika
     *  "ads.foo.com" ada di daftar, "ads.foo.com" dan "z.ads.foo.com" dua-duanya
     *  diblokir, tapi cabang domain lain tidak ikut. */
    static boolean isAd(String host) {
        HashSet<String> set = hosts;
        if (set == null || host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // The trailing dot of a fully qualified name is dropped, so "ads.foo.com." matches the
        // same entry.
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        // cek "a.b.c.d" dulu, lalu "b.c.d", dst
        while (true) {
            if (set.contains(h)) return true;
            int cut = h.indexOf('.');
            if (cut < 0) return false;
            cut++;
            // For "a.b.com" this checks "a.b.com", then "b.com", then stops. A bare suffix like
            // "com" is never looked up.
            if (h.indexOf('.', cut) < 0) return false; // tinggal dua label: jangan pangkas lagi (guard false positive ex. com)
            h = h.substring(cut);
        }
    }

    static WebResourceResponse empty() {
        blocked++;
        WebResourceResponse r = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        r.setStatusCodeAndReasonPhrase(204, "Blocked");
        return r;
    }

    /**
     * -1 means still loading, which is different from an empty list.
     */
    static int size() { HashSet<String> set = hosts; return set == null ? -1 : set.size(); }
}
