package com.renvivo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages and shows system notifications.
 *
 *  - call  -> ringing call notification (when the app is not in front)
 *  - msg   -> message notification (when the app is not in front)
 *  - custom-> always shown
 *
 * payload data fields: kind (call|msg|custom), title, body, cid, name, ctype.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * A channel's sound and vibration cannot change once created, so new settings need a new ID.
     */
    static final String CH_CALL = "calls_v1";
    static final String CH_GEN  = "general_v1";
    /**
     * This fixed ID lets a new call replace the previous one and lets MainActivity cancel it on
     * resume.
     */
    static final int    CALL_ID = 7001;

    /**
     * The pattern is no delay, then three 600 ms buzzes with 300 ms gaps, 2400 ms in total.
     */
    private static final long[] BUZZ = {0, 600, 300, 600, 300, 600};

    /** Create the call and general channels, both with high importance. */
    static void ensureChannels(Context ctx) {
        // Channels exist only from API 26. Re-creating an existing ID keeps the user's channel
        // settings, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Uri ringSound = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE);
        AudioAttributes ringAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // CALLS — ringtone + vibration
        NotificationChannel call = new NotificationChannel(
                CH_CALL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Rings when someone calls you");
        call.setSound(ringSound, ringAttrs);
        call.enableVibration(true);
        call.setVibrationPattern(BUZZ);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(call);

        // GENERAL — messages & custom notifications
        NotificationChannel gen = new NotificationChannel(
                CH_GEN, "Messages and updates", NotificationManager.IMPORTANCE_HIGH);
        gen.setDescription("Chat messages and announcements");
        nm.createNotificationChannel(gen);
    }

    @Override public void onNewToken(String token) {
        // keep the latest token
        getSharedPreferences("cc", Context.MODE_PRIVATE).edit().putString("fcm", token).apply();
    }

    @Override public void onMessageReceived(RemoteMessage rm) {
        try {
            Map<String, String> d = rm.getData();
            String kind = d.get("kind");
            // Messages without a kind are dropped.
            if (kind == null) return;

            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            if (!nm.areNotificationsEnabled()) return;           // notifications disabled
            ensureChannels(this);
            boolean foreground = MainActivity.visible;

            if ("call".equals(kind)) {
                // only ring here when the app is in the background / killed
                if (!foreground) ring(d);
            } else if ("msg".equals(kind)) {
                // The ID is in the range 7100–7899 and depends on cid, so a new message replaces
                // the older one for the same cid. A missing cid hashes as "null".
                if (!foreground)
                    show(d.get("title"), d.get("body"), 7100 + Math.abs(String.valueOf(d.get("cid")).hashCode() % 800));
            } else if ("custom".equals(kind)) {
                // always show
                show(d.get("title"), d.get("body"), 7900 + (int)(System.currentTimeMillis() % 90));
            }
        } catch (Exception ignored) { /* never crash the receiver */ }
    }

    // ---------------- builders ----------------

    private PendingIntent open(boolean fullscreen, int reqCode) {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity through onNewIntent
        // instead of stacking a second one.
        Intent i = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("ring", fullscreen);
        // Call and message intents use different request codes; otherwise FLAG_UPDATE_CURRENT
        // would overwrite one's ring extra with the other's.
        return PendingIntent.getActivity(this, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void ring(Map<String, String> d) {
        String name = d.get("name") == null ? "Someone" : d.get("name");
        boolean vid = "video".equals(d.get("ctype"));

        // tap -> opens the app
        PendingIntent tap = open(true, 1);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Incoming " + (vid ? "video" : "audio") + " call")
                .setContentText(name + " is calling you")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)   // pop up, not sit silently in tray
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setTimeoutAfter(40_000)                        // stop ringing if not answered
                .setContentIntent(tap)
                // full-screen intent: pops the app OVER the lock screen like a real call
                .setFullScreenIntent(tap, true);

        if (Build.VERSION.SDK_INT < 26) {
            // pre-O devices need sound/vibration set on the builder itself
            b.setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_RINGTONE))
             .setVibrate(BUZZ);
        }

        Notification n = b.build();
        // The sound repeats until the notification is dismissed, times out, or is cancelled in
        // onResume.
        n.flags |= Notification.FLAG_INSISTENT;                 // keep ringing until dismissed
        NotificationManagerCompat.from(this).notify(CALL_ID, n);
    }

    private void show(String title, String body, int id) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_GEN)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title == null || title.isEmpty() ? "Cute Call" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open(false, 2));
        // Custom IDs fall in 7900–7989, apart from message IDs and CALL_ID. Two custom pushes
        // landing on the same value replace each other.
        NotificationManagerCompat.from(this).notify(id, b.build());
    }
}
