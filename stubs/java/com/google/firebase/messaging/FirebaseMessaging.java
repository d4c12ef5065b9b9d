// Stand-in for Firebase Cloud Messaging, which can't be had here (Google's servers and Play
// services): it issues a random token of the shape Fcm.TOKEN accepts and keeps it until
// deleteToken, with only the members that the app calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** Nothing here starts on its own, so there is no auto-init to switch. */
    public void setAutoInitEnabled(boolean enabled) {}

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] b = new byte[96];
            new SecureRandom().nextBytes(b);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        }
        return new Task<>(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return new Task<>(null);
    }
}
