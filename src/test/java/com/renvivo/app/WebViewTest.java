/*
 * Exercises the WebViewClient and WebChromeClient that MainActivity installs by calling their
 * callbacks directly with hand-built requests, file chooser params and permission requests.
 * Outcomes are read from shadows: started activities, toasts, loaded data and permission requests.
 * The answers list collects what the page side receives, whether file callback Uri arrays, grants
 * or denials, and tests compare it with the expected sequence. A shadow of
 * FileChooserParams.parseResult does the result parsing that the tests rely on.
 */
package com.renvivo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Navigation, offline page, renderer crash, back, file upload, camera and microphone, bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.ShadowFileChooserParams.class)
public class WebViewTest {
    /** Stands in for the system WebView provider, which Robolectric lacks: the picked file or none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Gives null for a result other than RESULT_OK, for a missing intent or for an intent
         * without data; otherwise it gives a one-element array holding the data Uri.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
            return new Uri[] {data.getData()};
        }
    }

    /**
     * JUnit makes a new instance for each test method, so these initializers give every test a
     * freshly launched activity with its own WebView and clients.
     */
    private final ActivityController<MainActivity> controller = Launch.launch();
    private final MainActivity a = controller.get();
    private final WebView web = Launch.web(a);
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

    // Forget the notification permission request that the start made.
    @Before public void forgetStartedActivities() { shadowOf(a).clearNextStartedActivities(); }

    /**
     * A GET request for the URL with a user gesture and no headers, marked as main-frame or as
     * subresource.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * True means the client took the navigation over and the WebView will not load it; false lets
     * the WebView load it.
     */
    private boolean navigate(String url) { return client.shouldOverrideUrlLoading(web, request(url, true)); }

    /**
     * Pops the next started activity from the shadow's queue, or gives null when none is left, so
     * each call consumes one.
     */
    private Intent started() { return shadowOf(a).getNextStartedActivity(); }

    @Test public void ownHostStaysAndOtherLinksOpenOutside() {
        // Host matching ignores case, and about:, data: and blob: URLs stay in the WebView without
        // starting anything.
        assertFalse(navigate("https://LOCALHOST/chat"));
        assertFalse(navigate("about:blank") || navigate("data:text/html,x") || navigate("blob:https://localhost/1"));
        assertNull(started());
        // Another host is handed to an outside activity with the URL as its data, and tel: goes
        // out as ACTION_VIEW.
        assertTrue(navigate("https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), started().getData());
        assertTrue(navigate("tel:123"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // A subresource request for another host is not overridden and starts nothing, so only
        // main-frame navigations open outside.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", false)));
        assertNull(started());
    }

    @Test public void intentLinkOpensBrowsableOnlyFromTheOwnHost() {
        // The link names an explicit component, but the started intent has none and carries
        // CATEGORY_BROWSABLE, so only activities that accept browsable links can take it.
        assertTrue(navigate("intent://pay#Intent;scheme=upi;component=com.pay/.Secret;end"));
        Intent i = started();
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(i.getComponent());
        assertEquals("upi", i.getScheme());

        // Once the WebView is on another host, the same link is still taken over (true) but
        // nothing is started.
        web.loadUrl("https://elsewhere.example/");
        assertTrue(navigate("intent://pay#Intent;scheme=upi;end"));
        assertNull(started());
    }

    @Test public void upiWithoutItsAppOffersTheChooserElseAToast() throws Exception {
        // checkActivities makes starting an activity that nothing resolves throw. With no UPI app
        // and no chooser, the activity shows a toast instead of starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(navigate("intent://pay#Intent;scheme=upi;package=com.missing;end"));
        assertEquals("This payment app is not installed on your phone", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        ComponentName picker = new ComponentName("android", "Chooser");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
        chooses.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(picker, chooses);
        navigate("intent://pay#Intent;scheme=upi;package=com.missing;end");
        Intent offered = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("upi://pay"), offered.getData());
    }

    @Test public void failedMainPageShowsOfflinePageButSubresourceDoesNot() {
        // A failed subresource loads no offline page; only a failed main-frame request does.
        client.onReceivedError(web, request("https://localhost/img.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, request("https://localhost/", true), null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The offline HTML carries a retry that navigates back to the failed URL.
        assertTrue(html.contains("No internet") && html.contains("location.href='https://localhost/'"));
    }

    @Test public void rendererCrashRecreatesAndRestoresHistory() {
        // A history entry is pushed so the replacement has something to restore. The client
        // returns true to claim the crash, and the new WebView appears only after the main looper
        // idles.
        shadowOf(web).pushEntryToHistory("https://localhost/chat");
        assertTrue(client.onRenderProcessGone(web, null));
        shadowOf(Looper.getMainLooper()).idle();
        WebView restored = Launch.web(controller.get());
        assertNotSame(web, restored);
        // The replacement is a different WebView instance whose URL is the pushed history entry.
        assertEquals("https://localhost/chat", restored.getUrl());
    }

    @Test public void backGoesBackInHistoryThenLeaves() {
        // Back calls goBack while the WebView can go back and finishes the activity once it
        // cannot. The last press shows the callback still goes back after finishing has begun.
        shadowOf(web).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        shadowOf(web).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
    }

    private final List<Object> answers = new ArrayList<>();

    /**
     * The callback appends whatever it receives, null included, to answers.
     */
    private ValueCallback<Uri[]> fileCallback() { return answers::add; }

    /**
     * Params for opening one image; createIntent gives the intent the activity is expected to
     * start for a result.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /**
     * Takes the next activity started for a result and delivers the given result to it, as if the
     * picker returned.
     */
    private void answerChooser(int resultCode, Intent data) {
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(sent.intent, resultCode, data);
    }

    @Test public void fileUploadHandsThePickedFileToThePage() {
        Uri picked = Uri.parse("content://media/1");
        assertTrue(chrome.onShowFileChooser(web, fileCallback(), chooser()));
        answerChooser(Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, (Uri[]) answers.get(0));
    }

    @Test public void cancelledAndReplacedChoosersAnswerNull() {
        // Opening a second chooser answers the first callback with null at once. Of the two
        // cancellations only one adds a null, for the second callback, so each callback gets a
        // single answer.
        chrome.onShowFileChooser(web, fileCallback(), chooser());
        chrome.onShowFileChooser(web, fileCallback(), chooser());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        answerChooser(Activity.RESULT_CANCELED, null);
        answerChooser(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(null, null), answers);
    }

    /**
     * A permission request from the page for the given origin. grant records the granted list and
     * deny records 'denied' with the first resource, so answers shows which way each request went.
     */
    private void pageAsks(String origin, String... resources) {
        PermissionRequest pr = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answers.add(Arrays.asList(granted)); }
            @Override public void deny() { answers.add("denied " + resources[0]); }
        };
        chrome.onPermissionRequest(pr);
    }

    /** The person's answer to the activity's latest permission request. */
    private void personAnswers(String... grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant);
        // The listed permissions are first granted app-wide, so later permission checks see them.
        // Each requested permission is then reported granted only if it is listed, denied
        // otherwise.
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Arrays.asList(grant).contains(r.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The prefix is the key that Activity uses to route a permission result to
        // onRequestPermissionsResult, so the activity handles it as an answer to its own request.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode,
                Activity.RESULT_OK, data);
    }

    @Test public void cameraAndMicAreAskedForAndPartlyGranted() {
        // The notification question from start is answered with nothing granted, so the page's
        // request becomes the latest one.
        personAnswers();  // the notification question asked at start
        pageAsks("https://localhost/", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Video and audio map to CAMERA and RECORD_AUDIO, asked for in that order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        personAnswers(Manifest.permission.CAMERA);
        // With only CAMERA granted, the page receives a partial grant of just video rather than a
        // denial.
        assertEquals(List.of(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers);
    }

    @Test public void cameraAndMicRulesForOriginGrantsAndOlderRequests() {
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        // The foreign origin is denied without asking, and personAnswers then settles the start's
        // notification question. A second local request while the first one waits denies the older
        // one, so answers begins with the video denial and then the audio one.
        pageAsks("https://elsewhere.example/", video);
        personAnswers();
        pageAsks("https://localhost/", audio);
        pageAsks("https://localhost/", video);
        assertEquals(Arrays.asList("denied " + video, "denied " + audio), answers.subList(0, 2));

        answers.clear();
        // With both permissions already held, a local request is granted with every resource the
        // page asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        pageAsks("https://localhost/", audio, video);
        assertEquals(List.of(List.of(audio, video)), answers);
    }

    @Test public void bridgeBasics() throws Exception {
        // isApp answers true and getVersionCode 1. openUpdate ignores an http URL and opens an
        // https one from the own host, and setSecure false clears FLAG_SECURE.
        assertEquals(true, Launch.bridge(a, "isApp"));
        assertEquals(1, Launch.bridge(a, "getVersionCode"));
        Launch.bridge(a, "openUpdate", "http://localhost/app.apk");
        assertNull(started());
        Launch.bridge(a, "openUpdate", "https://localhost/app.apk");
        assertEquals(Uri.parse("https://localhost/app.apk"), started().getData());
        Launch.bridge(a, "setSecure", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Off the own host, setSecure and openUpdate do nothing: the flag stays clear and no
        // activity starts.
        web.loadUrl("https://elsewhere.example/");
        Launch.bridge(a, "setSecure", true);
        Launch.bridge(a, "openUpdate", "https://localhost/app.apk");
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertNull(started());
    }
}
