/*
 * Checks MainActivity's start-up state and PushService's handling of push data through Robolectric
 * shadows of the window, WebView and notification manager. Activities are launched through Launch.
 * Push messages are fed by building a PushService and calling onMessageReceived with a data map;
 * results are then read from the shadow notification manager. Whether an activity is in front
 * comes from the static MainActivity.visible, so tests that need the app in front launch an
 * activity first. The last test joins both sides: a ringing call notification, then an activity
 * started with the ring extra.
 */
package com.renvivo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Start, push set-up, push messages and answering a call. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Shadow of the same NotificationManager, used to read posted notifications by id and to
     * switch notifications off.
     */
    private final ShadowNotificationManager notes = shadowOf(nm);

    // MainActivity.visible is static and outlives the activities of earlier tests.
    @Before public void inBackground() { MainActivity.visible = false; }

    @Test public void startShowsTheSecureWebViewOnStartUrl() {
        MainActivity a = Launch.launch().get();
        WebView web = Launch.web(a);
        View root = (View) web.getParent();
        // A set FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(app.getString(R.string.start_url), shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("CCNative"));
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        // The app marker is appended to the WebView's default user agent, so the string only has
        // to end with it.
        assertTrue(s.getUserAgentString().endsWith(" CuteCallApp/1.0"));
        // The root behind the WebView is painted in the brand colour; the cast requires the
        // background to be a ColorDrawable.
        assertEquals(app.getColor(R.color.brand_bg), ((ColorDrawable) root.getBackground()).getColor());

        // The system bars give left 1, top 2, right 3 and bottom 0, and the keyboard gives bottom
        // 40. The expected padding {1, 2, 3, 40} therefore takes the sides and top from the bars
        // and the bottom of 40 from the keyboard inset.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 40)).build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertArrayEquals(new int[] {1, 2, 3, 40}, new int[] {root.getPaddingLeft(),
                root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
    }

    @Test public void startSetsUpPush() {
        MainActivity a = Launch.launch().get();
        assertNotNull(nm.getNotificationChannel(PushService.CH_CALL));
        assertNotNull(nm.getNotificationChannel(PushService.CH_GEN));
        // The launch asks for the notification permission, and the shadow keeps the last
        // permission request that was made.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // The FirebaseMessaging class used here logs each topic subscription, so this log line
        // shows that the start subscribed to the topic users.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .anyMatch(l -> l.msg.equals("Subscribed to topic users")));
    }

    /**
     * Builds a data map from alternating keys and values; an odd count throws on the last key.
     * Each call creates a new service instance.
     */
    private PushService push(String... keyValues) {
        Map<String, String> d = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) d.put(keyValues[i], keyValues[i + 1]);
        PushService s = Robolectric.buildService(PushService.class).create().get();
        s.onMessageReceived(new RemoteMessage(d));
        return s;
    }

    @Test public void callRingsAndMessageNotifiesInBackground() {
        // No activity is launched, so visible stays false and both the call and the message post
        // notifications.
        push("kind", "call", "name", "Ann", "ctype", "video");
        Notification call = notes.getNotification(PushService.CALL_ID);
        assertNotEquals(0, call.flags & Notification.FLAG_INSISTENT);
        assertNotNull(call.fullScreenIntent);
        assertEquals(PushService.CH_CALL, call.getChannelId());
        assertEquals("Incoming video call", call.extras.getString(Notification.EXTRA_TITLE));

        push("kind", "msg", "cid", "42", "title", "Hi", "body", "there");
        // The message id comes from cid: 7100 plus the absolute remainder of its hashCode by 800,
        // which keeps ids between 7100 and 7899. For "42", hashCode is 1662 and 1662 % 800 is 62,
        // giving 7162.
        Notification msg = notes.getNotification(7100 + Math.abs("42".hashCode() % 800));
        assertEquals("there", msg.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PushService.CH_GEN, msg.getChannelId());
    }

    @Test public void inFrontOnlyCustomNotifies() {
        // Launching alone brings an activity to the front. While it is there, the call and msg
        // kinds post nothing, but custom still notifies.
        Launch.launch();
        push("kind", "call");
        push("kind", "msg", "cid", "1");
        assertEquals(0, notes.size());
        push("kind", "custom", "title", "News");
        assertEquals("News", notes.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void noKindOrNotificationsOffShowNothing() {
        // A message without a kind shows nothing, and with notifications disabled even a custom
        // message posts nothing.
        push("title", "no kind");
        notes.setNotificationsEnabled(false);
        push("kind", "custom");
        assertEquals(0, notes.size());
    }

    @Test public void newTokenIsKept() {
        // Calling push with no keys still builds a service. onNewToken stores the token under the
        // key fcm in the private preferences file cc.
        push().onNewToken("tok-1");
        assertEquals("tok-1", app.getSharedPreferences("cc", Context.MODE_PRIVATE).getString("fcm", null));
    }

    @Test public void callIntentShowsOverLockScreenAndFrontCancelsRinging() {
        // A ringing call notification is posted first, so the later null shows that starting with
        // the ring intent cancelled it.
        push("kind", "call");
        Intent ring = new Intent(app, MainActivity.class).putExtra("ring", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, ring).setup().get();
        assertTrue(shadowOf(a).getShowWhenLocked() && shadowOf(a).getTurnScreenOn());
        assertNull(notes.getNotification(PushService.CALL_ID));

        // Without the ring extra the activity is not shown over the lock screen. A new intent with
        // the extra turns both flags on, and a plain one turns both off again, so each intent sets
        // them afresh.
        ActivityController<MainActivity> plain = Launch.launch();
        assertFalse(shadowOf(plain.get()).getShowWhenLocked());
        plain.newIntent(ring);
        assertTrue(shadowOf(plain.get()).getShowWhenLocked() && shadowOf(plain.get()).getTurnScreenOn());
        plain.newIntent(new Intent(app, MainActivity.class));
        assertFalse(shadowOf(plain.get()).getShowWhenLocked() || shadowOf(plain.get()).getTurnScreenOn());
    }
}
