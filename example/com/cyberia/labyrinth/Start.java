package com.cyberia.labyrinth;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, with the stand-ins in stubs/, and plays the game page's part
 * once: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("application:  " + activity.getApplication().getClass().getName());
        System.out.println("page loaded:  " + page.getLastLoadedUrl());
        System.out.println("bridge added: android -> " + page.getJavascriptInterface("android").getClass().getName());

        System.out.println("page calls:   android.doLogin()");
        activity.doLogin();
        // Login answers arrive on another thread, so the main looper is pumped until some script
        // has been evaluated in the page.
        Host.waitFor(() -> page.getLastEvaluatedJavascript() != null);
        System.out.println("app answers:  " + page.getLastEvaluatedJavascript());
        // Stopping frees the server's port for the next Host that starts one.
        host.server.stop();
    }
}
