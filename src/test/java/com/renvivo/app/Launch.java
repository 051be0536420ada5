package com.renvivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and prints the URL that its WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        System.out.println("Loaded " + shadowOf(web(launch().get())).getLastLoadedUrl());
    }

    /** MainActivity started from the launcher intent, as far as resumed. */
    static ActivityController<MainActivity> launch() {
        Context c = RuntimeEnvironment.getApplication();
        Intent launcher = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static WebView web(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls a method of the bridge CCNative as the page does. */
    static Object bridge(Activity a, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("CCNative");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
