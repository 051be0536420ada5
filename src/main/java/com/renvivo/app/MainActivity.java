/*
 * Hosts one WebView that loads the configured start URL and treats only that URL's host as its own
 * site. Main-frame links to that host stay inside the app, other web links open in an outside app,
 * and intent: links, most bridge calls and camera or microphone requests are honoured only when
 * the current page or origin has that host. onCreate builds the views, registers the file-chooser
 * and permission launchers that AppChrome later feeds through filePathCb and pendingPerm, then
 * restores or loads the page. The static visible flag is read by PushService, and a call
 * notification reopens this activity with ring=true. Sign-in results and the push token reach the
 * page through window.__ccGoogle and window.__ccPush.
 */
package com.renvivo.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * True only between onResume and onPause. PushService.onMessageReceived reads it on its own
     * thread, hence volatile, and posts call and msg notifications only while it is false.
     */
    static volatile boolean visible = false;

    private WebView web;
    private FrameLayout root;
    private String startUrl;
    /**
     * Host of startUrl, compared case-insensitively by every same-site check below; if the start
     * URL has no host this is null and all those checks fail.
     */
    private String host;

    // file upload
    private ValueCallback<Uri[]> filePathCb;
    /**
     * Works with filePathCb: the callback from onShowFileChooser is held until this launcher's
     * result arrives, then answered once and cleared.
     */
    private ActivityResultLauncher<Intent> fileLauncher;

    // runtime permission (for camera/mic inside the web page)
    private ActivityResultLauncher<String[]> permLauncher;
    /**
     * At most one web permission request waits for the system dialog; a newer request denies the
     * older one before taking its place.
     */
    private PermissionRequest pendingPerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window starts secure, so screenshots and recordings show no content until the page
        // calls CCNative.setSecure(false).
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        startUrl = getString(R.string.start_url);
        host = Uri.parse(startUrl).getHost();
        // setupPush registers an activity-result launcher, which is only accepted before the
        // activity is started, so this call has to stay in onCreate.
        setupPush();
        // On a cold start from the call notification the launching intent carries ring=true, so
        // the lock-screen flags are set before the first frame.
        showOverLock(getIntent());

        // ---- edge-to-edge, padding the content by the system bar / keyboard insets ----
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        root = new FrameLayout(this);
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.brand_bg));

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Padding uses, per side, the larger of the system bars and the keyboard, so the WebView
        // shrinks above the keyboard. Example: a 48 px navigation bar and a 900 px keyboard give a
        // bottom padding of 900. Returning CONSUMED keeps the WebView from applying the insets a
        // second time.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // light system bars with DARK icons
        WindowInsetsControllerCompat wic =
                new WindowInsetsControllerCompat(getWindow(), root);
        wic.setAppearanceLightStatusBars(true);
        wic.setAppearanceLightNavigationBars(true);

        // ---- activity-result launchers (registered in onCreate) ----
        fileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), r -> {
                    // filePathCb is null when the chooser was already answered, for example after
                    // onShowFileChooser failed to launch.
                    if (filePathCb == null) return;
                    // parseResult gives null on cancel, which tells the page no file was picked;
                    // clearing the field afterwards lets the next chooser open.
                    Uri[] results = WebChromeClient.FileChooserParams
                            .parseResult(r.getResultCode(), r.getData());
                    filePathCb.onReceiveValue(results);
                    filePathCb = null;
                });

        permLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), granted -> {
                    // The granted map is not read; each resource is checked again with has().
                    // Example: the page asks for video and audio, the user allows only the camera,
                    // so only VIDEO_CAPTURE is granted.
                    PermissionRequest pr = pendingPerm;
                    if (pr == null) return;
                    pendingPerm = null;
                    List<String> allowed = new ArrayList<>();
                    for (String res : pr.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                                && has(Manifest.permission.CAMERA)) allowed.add(res);
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                                && has(Manifest.permission.RECORD_AUDIO)) allowed.add(res);
                    }
                    // The request is always answered, with deny when nothing is held, so the
                    // page's getUserMedia promise settles.
                    if (allowed.isEmpty()) pr.deny();
                    else pr.grant(allowed.toArray(new String[0]));
                });

        // ---- WebView settings ----
        WebSettings s = web.getSettings();
        // JavaScript must be on for the CCNative bridge and the __ccGoogle and __ccPush callbacks
        // to work.
        s.setJavaScriptEnabled(true);
        s.setTextZoom(100); // lock font size
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // video/audio autoplay
        s.setAllowFileAccess(false);    // security: no file:// access
        s.setAllowContentAccess(true);  // allow content:// access
        // An https page cannot load any http subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows off, target=_blank and window.open load in this WebView and still
        // pass through AppClient.
        s.setSupportMultipleWindows(false);
        // Appends an app marker to the existing user agent so the site can tell it runs inside the
        // app.
        s.setUserAgentString(s.getUserAgentString() + " CuteCallApp/1.0");
        CookieManager.getInstance().setAcceptCookie(true);

        // The bridge is visible to every page this WebView loads. openUpdate, setSecure,
        // googleSignIn and getPushToken check the current top page's host first; isApp and
        // getVersionCode answer any caller.
        web.addJavascriptInterface(new Bridge(), "CCNative");
        web.setWebViewClient(new AppClient());
        web.setWebChromeClient(new AppChrome());

        // ---- back button: navigate WebView history first, then exit ----
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    // The callback is disabled before re-dispatching, so the default back action
                    // (leaving) runs instead of looping back into this handler, and enabled again
                    // after it, since newer Android only moves the task back and the user returns.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // A saved state brings back the back/forward list stored by onSaveInstanceState instead of
        // loading the start URL again.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else web.loadUrl(startUrl);
    }

    // ---------- push / cold-start incoming-call wake ----------

    private void setupPush() {
        // Any failure here, such as Firebase not being set up, is swallowed so the activity still
        // opens.
        try {
            PushService.ensureChannels(this);
            if (Build.VERSION.SDK_INT >= 33
                    && !has(Manifest.permission.POST_NOTIFICATIONS)) {
                // The result is ignored; the channels already exist, and the user's choice only
                // decides whether they show.
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> {})
                        .launch(Manifest.permission.POST_NOTIFICATIONS);
            }
            // subscribe to the topic for whichever app this is
            String pkg = getPackageName();
            // A package name ending in ".partner" subscribes to "partners", any other to "users".
            String topic = pkg.endsWith(".partner") ? "partners" : "users";
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception ignored) {}
    }

    // When a call push arrives with the app closed/locked, the full-screen
    // notification surfaces this activity over the lock screen so the user can
    // pick up. Normal opens do NOT enable this.
    private void showOverLock(Intent i) {
        // Only intents carrying ring=true, which come from the call notification, enable showing
        // over the lock screen; any other intent turns it off again. API 27+ uses the activity
        // methods, older versions use the equivalent window flags.
        boolean ring = i != null && i.getBooleanExtra("ring", false);
        // Only intents carrying ring=true, which come from the call notification, enable showing
        // over the lock screen; any other intent turns it off again. API 27+ uses the activity
        // methods, older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(ring);
            setTurnScreenOn(ring);
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            // setFlags(value, mask) changes only the masked bits: ring=false writes 0 under both
            // flags and clears them, ring=true sets both.
            getWindow().setFlags(ring ? flags : 0, flags);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The call notification reuses this activity (SINGLE_TOP, CLEAR_TOP), so its ring extra
        // arrives here; setIntent keeps getIntent current.
        setIntent(intent);
        showOverLock(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // CALL_ID is the ID PushService uses for the ringing notification, so it is removed once
        // the app is in front.
        try { NotificationManagerCompat.from(this).cancel(PushService.CALL_ID); }
        catch (Exception ignored) {}
    }

    /**
     * visible is cleared before super so pushes arriving during pause are treated as background.
     */
    @Override protected void onPause() { visible = false; super.onPause(); }

    @Override protected void onSaveInstanceState(Bundle o) {
        super.onSaveInstanceState(o);
        if (web != null) web.saveState(o);
    }

    @Override protected void onDestroy() {
        // The WebView is detached before destroy, and nulling the field makes sendToken and the
        // bridge host checks skip work after teardown.
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }

    private boolean has(String p) {
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    // open a link OUTSIDE the app
    private void openExternal(Uri uri) {
        try {
            // ActivityNotFoundException means no app handles the link; anything else, such as a
            // SecurityException, gets the generic message.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Could not open this link", Toast.LENGTH_SHORT).show();
        }
    }

    // Open an intent: link (e.g. a payment app)
    private void openIntentLink(String intentUrl) {
        try {
            // Adding BROWSABLE and clearing component and selector leave only browsable activities
            // that match the intent's action and data.
            Intent intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // target app not installed: for upi:// offer a chooser, else tell the user
                Uri data = intent.getData();
                // When nothing matches a upi: link, any installed app that handles upi: is offered
                // in a chooser; if even that fails, the toast below shows.
                if (data != null && "upi".equalsIgnoreCase(data.getScheme())) {
                    Intent v = new Intent(Intent.ACTION_VIEW, data);
                    Intent chooser = Intent.createChooser(v, "Pay with");
                    try { startActivity(chooser); return; } catch (ActivityNotFoundException ignored) {}
                }
                Toast.makeText(this, "This payment app is not installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Also catches URISyntaxException from parseUri on a malformed intent: link.
            Toast.makeText(this, "Could not open the payment app", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------- Google sign-in helper ----------

    private void sendToken(String idToken, String error) {
        if (web == null) return;
        // JSONObject.quote makes each value a quoted, escaped JS string. Example: sendToken("",
        // "Login cancelled") runs window.__ccGoogle&&window.__ccGoogle("","Login cancelled"); the
        // && guard skips the call when the page has not defined the function. Callers here run on
        // the main thread, as evaluateJavascript requires.
        String js = "window.__ccGoogle&&window.__ccGoogle("
                + JSONObject.quote(idToken) + ","
                + JSONObject.quote(error) + ")";
        web.evaluateJavascript(js, null);
    }

    // ---------- WebView pieces ----------

    private class Bridge {
        @JavascriptInterface public boolean isApp() { return true; }

        @JavascriptInterface public int getVersionCode() {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // On API 28+ the long code keeps a major part in its upper 32 bits; the cast keeps
                // the lower 32 bits, the same as versionCode. Any failure returns 0.
                return (int) (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
            } catch (Exception e) { return 0; }
        }

        @JavascriptInterface public void openUpdate(String url) {
            // Bridge methods run on a WebView background thread; getUrl must be read on the UI
            // thread, so the host check runs in runOnUiThread.
            runOnUiThread(() -> {
                try {
                    String cur = (web != null) ? web.getUrl() : null;
                    String h = cur != null ? Uri.parse(cur).getHost() : null;
                    if (h == null || host == null || !host.equalsIgnoreCase(h)) return;
                    Uri u = Uri.parse(url);
                    // Only https links leave the app; other schemes are ignored.
                    if (u != null && "https".equalsIgnoreCase(u.getScheme())) openExternal(u);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void setSecure(boolean on) {
            runOnUiThread(() -> {
                String cur = (web != null) ? web.getUrl() : null;
                String h = cur != null ? Uri.parse(cur).getHost() : null;
                if (h == null || host == null || !host.equalsIgnoreCase(h)) return;
                // Switches the secure flag set in onCreate on or off.
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            });
        }

        // Native Google sign-in.
        // Result comes back via window.__ccGoogle(idToken, error).
        @JavascriptInterface public void googleSignIn() {
            runOnUiThread(() -> {
                String cur = (web != null) ? web.getUrl() : null;
                String h = cur != null ? Uri.parse(cur).getHost() : null;
                if (h == null || host == null || !host.equalsIgnoreCase(h)) {
                    sendToken("", "Not allowed here");
                    return;
                }
                String webClientId = getString(R.string.web_client_id);
                // A web_client_id that starts with "PASTE" counts as not configured.
                if (webClientId.startsWith("PASTE")) {
                    sendToken("", "Web client ID is not set in the app");
                    return;
                }
                try {
                    CredentialManager cm = CredentialManager.create(MainActivity.this);
                    GetSignInWithGoogleOption opt = new GetSignInWithGoogleOption
                            .Builder(webClientId).build();
                    GetCredentialRequest req = new GetCredentialRequest.Builder()
                            .addCredentialOption(opt).build();
                    // The main executor delivers onResult and onError on the UI thread, where
                    // sendToken can call evaluateJavascript.
                    cm.getCredentialAsync(MainActivity.this, req, null,
                            ContextCompat.getMainExecutor(MainActivity.this),
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                @Override public void onResult(GetCredentialResponse result) {
                                    Credential cr = result.getCredential();
                                    // Only a CustomCredential of the Google ID token type yields a
                                    // token; every other credential reports an error.
                                    if (cr instanceof CustomCredential
                                            && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                            .equals(cr.getType())) {
                                        try {
                                            GoogleIdTokenCredential g = GoogleIdTokenCredential
                                                    .createFrom(((CustomCredential) cr).getData());
                                            sendToken(g.getIdToken(), "");
                                        } catch (Exception e) {
                                            sendToken("", "Could not read Google login");
                                        }
                                    } else {
                                        sendToken("", "Unsupported login type");
                                    }
                                }
                                @Override public void onError(GetCredentialException e) {
                                    String m = e.getMessage();
                                    // An error with no message is reported as a cancel.
                                    sendToken("", m == null || m.isEmpty() ? "Login cancelled" : m);
                                }
                            });
                } catch (Exception e) {
                    // Covers failures while building the request or calling the credential
                    // service.
                    sendToken("", "Google login is not available on this phone");
                }
            });
        }

        // Fetch this device's FCM token and post it to the page
        @JavascriptInterface public void getPushToken() {
            try {
                FirebaseMessaging.getInstance()
                        .getToken().addOnCompleteListener(t -> {
                            if (t.isSuccessful() && t.getResult() != null) {
                                String tok = t.getResult();
                                runOnUiThread(() -> {
                                    String cur = (web != null) ? web.getUrl() : null;
                                    String h = cur != null ? Uri.parse(cur).getHost() : null;
                                    // The host is checked when the token arrives, so a page that
                                    // navigated to another host meanwhile does not receive it.
                                    if (h != null && host != null && host.equalsIgnoreCase(h)) {
                                        web.evaluateJavascript(
                                            "window.__ccPush&&window.__ccPush("
                                            + JSONObject.quote(tok) + ")", null);
                                    }
                                });
                            }
                        });
            } catch (Exception ignored) {}
        }
    }

    private class AppClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Subframe navigations are never intercepted.
            if (!req.isForMainFrame()) return false;            // subframes load normally
            Uri u = req.getUrl();
            String scheme = u.getScheme();

            if ("https".equals(scheme) || "http".equals(scheme)) {
                // our own domain → keep navigating inside the app
                if (host != null && host.equalsIgnoreCase(u.getHost())) return false;
                // anything else → real browser
                openExternal(u);
                return true;
            }
            // These schemes load inside the WebView with no host check.
            if ("about".equals(scheme) || "data".equals(scheme) || "blob".equals(scheme)) return false;

            if ("intent".equals(scheme)) {
                // only follow intent: links coming from our own domain
                String cur = view.getUrl();
                String h = cur != null ? Uri.parse(cur).getHost() : null;
                if (h != null && host != null && host.equalsIgnoreCase(h)) openIntentLink(u.toString());
                // Returns true even when the link is not followed, so the WebView never tries to
                // load an intent: URL itself.
                return true;
            }

            // Covers schemes such as tel: and mailto:.
            openExternal(u);                                     // any other scheme
            return true;
        }

        @Override public void onReceivedError(WebView v, WebResourceRequest req,
                                              WebResourceError err) {
            // Failed subresources are ignored; only a failed main page is replaced.
            if (!req.isForMainFrame()) return;
            // Try again loads startUrl, not the URL that failed, and that navigation passes the
            // host check in shouldOverrideUrlLoading.
            String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                    + "<body style='font-family:sans-serif;background:#FDEAF3;color:#4A1030;"
                    + "text-align:center;padding:48px 24px'>"
                    + "<h2>No internet</h2><p>Please check your connection and try again.</p>"
                    + "<button style='background:#E2337E;color:#fff;border:0;border-radius:24px;"
                    + "padding:14px 32px;font-size:16px' onclick=\"location.href='" + startUrl + "'\">Try again</button>"
                    + "</body></html>";
            v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        // if the WebView renderer process dies, recover by recreating the activity
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Returning true tells the WebView the crash is handled, so the app process is not
            // killed; recreate builds a new activity and WebView.
            runOnUiThread(() -> recreate());
            return true;
        }
    }

    private class AppChrome extends WebChromeClient {
        @Override public void onPermissionRequest(PermissionRequest pr) {
            runOnUiThread(() -> {
                Uri o = pr.getOrigin();
                String h = o != null ? o.getHost() : null;
                // Any origin other than the start host is denied at once.
                if (host == null || h == null || !host.equalsIgnoreCase(h)) { pr.deny(); return; } // only our domain
                List<String> need = new ArrayList<>();
                List<String> already = new ArrayList<>();
                // Resources other than video and audio are neither granted nor requested.
                for (String res : pr.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                        if (has(Manifest.permission.CAMERA)) already.add(res);
                        else need.add(Manifest.permission.CAMERA);
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                        if (has(Manifest.permission.RECORD_AUDIO)) already.add(res);
                        else need.add(Manifest.permission.RECORD_AUDIO);
                    }
                }
                // Example: camera held, microphone not held, page asks for both, so need holds
                // RECORD_AUDIO and the whole request waits for the dialog; if both were held it
                // would be granted at once.
                if (need.isEmpty()) {
                    if (already.isEmpty()) pr.deny(); else pr.grant(already.toArray(new String[0]));
                    return;
                }
                // The older request is denied so it is not left waiting forever.
                if (pendingPerm != null) pendingPerm.deny();
                pendingPerm = pr;
                permLauncher.launch(need.toArray(new String[0]));
            });
        }

        @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                                   FileChooserParams params) {
            // The WebView expects each callback answered, so an older one gets null before it is
            // replaced.
            if (filePathCb != null) filePathCb.onReceiveValue(null);
            filePathCb = cb;
            try {
                fileLauncher.launch(params.createIntent());
                return true;
            } catch (Exception e) {
                // On launch failure the callback is answered with null; returning true still tells
                // the WebView the app owns and answered it.
                filePathCb = null;
                cb.onReceiveValue(null);
                return true;
            }
        }
    }
}
