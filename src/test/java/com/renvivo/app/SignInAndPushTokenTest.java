/*
 * Drives the page bridge of a launched MainActivity and reads back the last JavaScript the
 * activity evaluated in its WebView, to check Google sign-in and delivery of the push token. Each
 * test launches a fresh activity through Launch, calls a bridge method by name, then reads the
 * page's answer through pageHeard. Sign-in tests depend on the before-hook having turned the
 * framework credential service off. Where a provider is wanted, addSignInProvider must register it
 * in the package manager before the bridge call.
 */
package com.renvivo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Google sign-in from the page and the push token. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndPushTokenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    // The host's part: no framework credential service, so androidx.credentials falls back to the
    // provider that a service of the app's package names in its meta-data.
    @Before public void noFrameworkCredentialService() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    /**
     * Registers a service of the app's own package whose meta-data names the provider class. It
     * must run before the bridge call, since the test that skips it expects the library's 'no
     * provider' error instead of a token.
     */
    private void addSignInProvider() {
        ServiceInfo s = new ServiceInfo();
        s.packageName = app.getPackageName();
        s.name = "standin.SignInService";
        s.metaData = new Bundle();
        s.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", "standin.GoogleSignInProvider");
        shadowOf(app.getPackageManager()).addOrUpdateService(s);
    }

    /**
     * Idles the main looper first, so callbacks that the bridge posted run before the script is
     * read; without that the last evaluated script could still be null.
     */
    private static String pageHeard(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Launch.web(a)).getLastEvaluatedJavascript();
    }

    @Test public void signInHandsThePageTheToken() throws Exception {
        addSignInProvider();
        MainActivity a = Launch.launch().get();
        Launch.bridge(a, "googleSignIn");
        String js = pageHeard(a);
        // The expected call passes a JWT whose header and payload are URL-safe base64 and whose
        // signature part is empty, then an empty error string; group 1 captures the payload.
        Matcher m = Pattern.compile("window.__ccGoogle&&window.__ccGoogle\\(\"[\\w-]+\\.([\\w-]+)\\.\",\"\"\\)").matcher(js);
        assertTrue(js, m.matches());
        // The payload's aud claim has to equal the web client id resource, so the sign-in request
        // must have carried that id as its server client id.
        String aud = new JSONObject(new String(android.util.Base64.decode(m.group(1),
                android.util.Base64.URL_SAFE))).getString("aud");
        assertEquals(app.getString(R.string.web_client_id), aud);
    }

    @Test public void signInIsRefusedOffTheOwnHost() throws Exception {
        addSignInProvider();
        MainActivity a = Launch.launch().get();
        // Once the WebView is on another host, the bridge answers with an empty token and the
        // error text.
        Launch.web(a).loadUrl("https://elsewhere.example/");
        Launch.bridge(a, "googleSignIn");
        assertEquals("window.__ccGoogle&&window.__ccGoogle(\"\",\"Not allowed here\")", pageHeard(a));
    }

    @Test public void signInWithNoProviderReportsTheLibraryError() throws Exception {
        MainActivity a = Launch.launch().get();
        Launch.bridge(a, "googleSignIn");
        String js = pageHeard(a);
        assertNotNull("no answer", js);
        // Only the shape is fixed: an empty token, then an error text containing 'no provider',
        // whose exact wording comes from the credentials library.
        assertTrue(js, js.startsWith("window.__ccGoogle&&window.__ccGoogle(\"\",\"")
                && js.contains("no provider"));
    }

    @Test public void pushTokenReachesThePageOnlyWhileOnTheOwnHost() throws Exception {
        // The FirebaseMessaging object keeps its token after the first issue, so fetching it here
        // first gives the value the activity passes on.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        MainActivity a = Launch.launch().get();
        Launch.bridge(a, "getPushToken");
        assertEquals("window.__ccPush&&window.__ccPush(\"" + token + "\")", pageHeard(a));

        // A second activity asks for the token and then leaves the own host before the looper
        // idles, so the queued answer is dropped and its WebView evaluates nothing.
        MainActivity b = Launch.launch().get();
        Launch.bridge(b, "getPushToken");
        WebView web = Launch.web(b);
        web.loadUrl("https://elsewhere.example/");
        assertNull(pageHeard(b));
    }
}
