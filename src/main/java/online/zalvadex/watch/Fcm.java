package online.zalvadex.watch;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * FCM — push lewat Firebase Cloud Messaging. Token disimpan di prefs dan
 * dikirim ke server bila notifikasi aktif.
 */
final class Fcm {
    /** Callback hasil fetch token; string kosong = gagal/tidak valid. */
    interface Cb { void done(String token); }

    private Fcm() {}
    /** Token FCM tersimpan (string kosong kalau belum pernah didapat). */
    static String token(Context c) { return prefs(c).getString("fcm", ""); }

    /** Ambil ulang token bila notifikasi aktif. */
    static void refresh(Context app) {
        Context a = app.getApplicationContext();
        // Skipped while notifications are off. fetch() itself always turns auto-init back on.
        if (!Notif.active(a)) return;
        fetch(a, null);
    }

    /** Fetch token FCM. Error sinkron dari FirebaseMessaging.getInstance()
        ditangkap supaya cb tetap dipanggil. */
    static void fetch(Context app, Cb cb) {
        Context a = app.getApplicationContext();
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            // Nyalakan lagi auto-init yang dimatikan oleh drop().
            fm.setAutoInitEnabled(true);
            fm.getToken().addOnCompleteListener(t -> {
                String tok = t.isSuccessful() ? t.getResult() : null;
                if (tok != null) onToken(a, tok);
                // cb gets "" both on failure and for a token that fails TOKEN. onToken repeats the
                // check, so an invalid token is neither saved nor posted.
                if (cb != null) cb.done(tok == null || !TOKEN.matcher(tok).matches() ? "" : tok);
            });
        } catch (Throwable t) {
            // Firebase tidak tersedia → laporkan token kosong.
            if (cb != null) cb.done("");
        }
    }

    /** Token berubah (atau baru didapat) — simpan & (kalau notifikasi aktif)
     *  kirim ke server. */
    static void onToken(Context app, String tok) {
        if (tok == null || !TOKEN.matcher(tok).matches()) return; // jangan simpan sampah apa pun bentuknya
        prefs(app).edit().putString("fcm", tok).apply();
        // The token is saved even while notifications are off, so it is ready whenever they are
        // enabled.
        if (Notif.active(app)) post(app, tok);
    }

    /** Hapus token lokal & matikan FCM. */
    static void drop(Context app) {
        // The local token is removed before any Firebase call, so it is gone even if Firebase
        // throws.
        prefs(app).edit().remove("fcm").apply();
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.setAutoInitEnabled(false);
            fm.deleteToken();
        } catch (Throwable ignored) {}
    }

    static void post(Context app, String tok) {
        // The device id is read on the calling thread, before the worker starts.
        String device = Notif.deviceId(app);
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://app-server.example/api/notify/fcm").openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setUseCaches(false);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("User-Agent", "WatchTogetherApp/1.0.12 fcm");
                byte[] body = new JSONObject().put("device", device).put("token", tok).toString().getBytes("UTF-8");
                OutputStream os = c.getOutputStream(); os.write(body); os.close();
                // Reading the response code makes the request complete. The status is ignored, and
                // failures are dropped without a retry.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }, "wt-fcm").start();
    }

    /** Format token FCM yang diterima: ASCII alfanumerik + "_:-." dengan
     *  panjang terbatas, supaya data acak tidak sampai tersimpan. */
    static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_:\\-.]{20,4096}$");

    static SharedPreferences prefs(Context c) { return Notif.prefs(c); }
}
