package online.zalvadex.watch;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Menerima push FCM: pesan "support" dan "missing" diteruskan ke Notif. */
public class FcmService extends FirebaseMessagingService {
    /**
     * Called when a token is issued or rotated. onToken validates it before storing it.
     */
    @Override public void onNewToken(String tok) { Fcm.onToken(getApplicationContext(), tok); }
    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (d == null) return;
        String type = d.get("type");
        if ("support".equals(type)) {
            // Pesan support selalu ditampilkan, tanpa cek Notif.enabled.
            Notif.showSupport(this, d.get("body"));
        } else if (Notif.enabled(this) && "missing".equals(type)) {
            Notif.show(this, d.get("name"), d.get("room"));
        }
    }
}
