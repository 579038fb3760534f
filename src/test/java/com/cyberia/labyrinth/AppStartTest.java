/*
 * Checks what launching the app sets up: the game page and its JavaScript bridge, the attribution
 * key, web debugging, the SDK's root activity and billing. The Debugging shadow records whatever
 * is passed to setWebContentsDebuggingEnabled, so the test can tell whether the app enabled it. A
 * second test calls the game page's WebViewClient directly to check the loading view and the
 * reload on error.
 */
package com.cyberia.labyrinth;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerProperties;

import com.cyberia.common.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.Debugging.class)
public class AppStartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void startLoadsTheGameWithTheBridgeAndInitialisesTheSdk() throws Exception {
        // An owned purchase is made before launch, so launch can be seen consuming it once billing
        // connects.
        host.billing.getBuyIntent(3, host.app.getPackageName(), "com.cyberia.labyrinth.c99", "inapp", "");
        host.billing.pay();

        MainActivity activity = host.launch();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));

        // The attribution key must already be set by the time launch returns.
        assertEquals("labyrinth-af-dev-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertEquals("http://localhost:18080/game/", page.getLastLoadedUrl());
        assertSame(activity, page.getJavascriptInterface("android"));
        // the app is not debuggable, so its page can't be inspected
        assertFalse(Debugging.enabled);
        assertSame(activity, Global.getInstance().getRootActivity());
        // billing bound and the owned purchase consumed
        assertTrue(host.billing.getPurchases(3, host.app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void loadingHidesWhenTheGamePageFinishesAndTheGamePageReloadsOnError() {
        MainActivity activity = host.launch();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A finished page with another URL leaves the loading view up; only the game URL hides it.
        client.onPageFinished(webView, "http://localhost:18080/other");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        client.onPageFinished(webView, "http://localhost:18080/game/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        WebResourceRequest other = request("http://localhost:18080/other");
        // An error on another URL causes no reload, while an error on the game URL reloads the web
        // view once; the error itself is passed as null.
        client.onReceivedError(webView, other, null);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        client.onReceivedError(webView, request("http://localhost:18080/game/"), null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Implements(WebView.class)
    public static class Debugging extends ShadowWebView {
        /**
         * Static because the shadowed method is static; it stays false unless the app calls it
         * with true.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    /**
     * A main-frame GET request in which only the URL varies between the calls above.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
