// A stand-in for Firebase Cloud Messaging, whose client needs Google Play services and Google's
// servers: it issues this device's token itself and records topic subscriptions in the log.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "Subscribed to topic " + topic);
        return Tasks.forResult(null);
    }

    /** This device's registration token: issued on the first call, the same on every later one. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        }
        return Tasks.forResult(token);
    }
}
