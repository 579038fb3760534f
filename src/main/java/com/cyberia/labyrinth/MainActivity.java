/*
 * Hosts the game as a web page in a WebView and bridges it to the native SDK. onCreate reads the
 * page URL from the game_url manifest meta-data, initialises ILSdk with callbacks that run
 * JavaScript in the page or reload it, and exposes this activity to page scripts as
 * window.android. Page scripts call the @JavascriptInterface methods to log in, pay, open links
 * and report analytics events; those calls arrive off the UI thread, so SDK and intent work is
 * posted with runOnUiThread. Results flow back to the page through exeJs.
 */
package com.cyberia.labyrinth;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyberia.ILSdk;
import com.cyberia.ISdkCB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends AppCompatActivity {
    private WebView _webview;
    /**
     * Stays empty if the meta-data lookup throws; onPageFinished and both error handlers compare
     * against it, so only this exact URL counts as the game page.
     */
    private String _url = "";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing game_url key yields the default empty string rather than null.
            _url = applicationInfo.metaData.getString("game_url", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        initSdk();

        View loadingView = findViewById(R.id.loading);
        _webview = findViewById(R.id.webview);
        // Only methods marked @JavascriptInterface are callable from the page, as
        // window.android.doLogin() and so on.
        _webview.addJavascriptInterface(this, "android");

        _webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are logged and then left to the default client behaviour.
                Log.d("Unicorn", message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Every navigation and resource request goes through WebViewCacheInterceptorInst: both
        // shouldOverrideUrlLoading overloads load the URL through it and return true so the
        // WebView does not load it a second time, and both shouldInterceptRequest overloads let it
        // supply the response; a null from it leaves the request to the WebView.
        _webview.setWebViewClient(new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                WebViewCacheInterceptorInst.getInstance().loadUrl(_webview, request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewCacheInterceptorInst.getInstance().loadUrl(_webview, url);
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Nullable
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            @Override
            @Nullable
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the configured game URL hides the loading overlay; pages finishing under
                // any other URL leave it as it is.
                if (url.equals(_url)) {
                    MainActivity.this.runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // From Android M the request-based overload below handles errors, so this legacy
                // one returns early there and only one of the two reloads.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                // Errors on sub-resources or other pages are ignored; only a failure of the game
                // URL itself triggers a reload.
                if (failingUrl.equals(_url)) {
                    _webview.reload();
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                String url = req.getUrl().toString();
                if (url.equals(_url)) {
                    _webview.reload();
                }
            }
        });

        _webview.setLongClickable(false);
        _webview.setVerticalScrollBarEnabled(false);
        _webview.setHorizontalScrollBarEnabled(false);

        WebSettings settings = _webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // DOM storage, the database and the app cache, kept under the app's cache directory, let
        // the page keep data and assets between launches.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getCacheDir().getAbsolutePath());

        // Pages cannot read local files, whether loaded from the network or from file URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Wide viewport with overview mode lays the page out at its declared width and scales it
        // to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Media may start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Remote inspection of the page is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        _webview.loadUrl(_url);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for all WebViews in the process, so it is paired
        // with resumeTimers in onResume.
        _webview.onPause();
        _webview.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        _webview.resumeTimers();
        _webview.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ILSdk.getInstance().destroy();
        // After the SDK is torn down the process is ended, so the next launch starts the game and
        // the SDK from scratch.
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens the SDK started from this activity are forwarded to it.
        ILSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void initSdk() {
        // Login results go back to the page as calls on window.g2b; a user change reloads the
        // whole page instead, on the UI thread.
        ILSdk.getInstance().init(this, new ISdkCB() {
            @Override
            public void onLoginSuccess(String id, int channelType, String token) {
                // Values are quoted as JS string literals so they cannot break out of the call
                String js = "javascript:window.g2b.onLoginSuccess(" + JSONObject.quote(id) + ", " + channelType + ", " + JSONObject.quote(token) + ")";
                exeJs(js);
            }

            @Override
            public void onLoginFailure() {
                String js = "javascript:window.g2b.onLoginFail()";
                exeJs(js);
            }

            @Override
            public void onPaySuccess(String sku, String reserve) {

            }

            @Override
            public void onPayFailure(String sku) {

            }

            @Override
            public void onChangeUser(String id, int channelType, String token) {
                MainActivity.this.runOnUiThread(() -> {
                    _webview.reload();
                });
            }
        });
    }

    @JavascriptInterface
    public void doLogin() {
        // SDK calls are posted to the UI thread because JavaScript bridge methods run on a WebView
        // background thread.
        runOnUiThread(() -> ILSdk.getInstance().login());
    }

    @JavascriptInterface
    public void doPay(String productId, String productName, String orderId, String extraData, int price) {
        Log.d("Unicorn", productId + " " + productName + " " + price + " " + orderId + " " + extraData);
        // The table maps the game's product ids to store SKU strings, and several ids share one
        // SKU. For example "1" becomes "com.cyberia.labyrinth.c99", while an id not in the table,
        // such as "42", goes to pay unchanged.
        Map<String, String> map = new HashMap<>();
        map.put("1", "com.cyberia.labyrinth.c99");
        map.put("2", "com.cyberia.labyrinth.c299");
        map.put("3", "com.cyberia.labyrinth.c499");
        map.put("4", "com.cyberia.labyrinth.c1099");
        map.put("5", "com.cyberia.labyrinth.c1999");
        map.put("6", "com.cyberia.labyrinth.c4999");
        map.put("2001", "com.cyberia.labyrinth.c1499");
        map.put("2002", "com.cyberia.labyrinth.c2999");
        map.put("2003", "com.cyberia.labyrinth.c2999");
        map.put("2004", "com.cyberia.labyrinth.c2999");
        map.put("3001", "com.cyberia.labyrinth.c499");
        map.put("3002", "com.cyberia.labyrinth.c999");
        map.put("5001", "com.cyberia.labyrinth.c2999");
        map.put("5002", "com.cyberia.labyrinth.c2999");
        map.put("5003", "com.cyberia.labyrinth.c2999");
        map.put("7001", "com.cyberia.labyrinth.c999900");
        map.put("7002", "com.cyberia.labyrinth.c999900");
        map.put("7003", "com.cyberia.labyrinth.c999900");
        map.put("7021", "com.cyberia.labyrinth.c1999");
        map.put("7022", "com.cyberia.labyrinth.c1999");
        map.put("7023", "com.cyberia.labyrinth.c1999");
        map.put("7011", "com.cyberia.labyrinth.c999");
        map.put("7012", "com.cyberia.labyrinth.c2999");
        map.put("7013", "com.cyberia.labyrinth.c999");
        map.put("7031", "com.cyberia.labyrinth.c1999");
        map.put("7032", "com.cyberia.labyrinth.c2999");
        map.put("7033", "com.cyberia.labyrinth.c1999");
        map.put("7041", "com.cyberia.labyrinth.c2999");
        map.put("7042", "com.cyberia.labyrinth.c2999");
        map.put("7051", "com.cyberia.labyrinth.c799");
        map.put("7052", "com.cyberia.labyrinth.c1499");
        map.put("7053", "com.cyberia.labyrinth.c2999");
        map.put("7054", "com.cyberia.labyrinth.c4999");
        map.put("7055", "com.cyberia.labyrinth.c7999");
        map.put("7056", "com.cyberia.labyrinth.c4999");
        map.put("7057", "com.cyberia.labyrinth.c7999");
        map.put("7061", "com.cyberia.labyrinth.c99");
        map.put("7062", "com.cyberia.labyrinth.c699");
        map.put("7063", "com.cyberia.labyrinth.c699");
        map.put("7064", "com.cyberia.labyrinth.c1399");
        map.put("7065", "com.cyberia.labyrinth.c1399");
        map.put("7066", "com.cyberia.labyrinth.c3499");
        map.put("7067", "com.cyberia.labyrinth.c3499");
        map.put("7068", "com.cyberia.labyrinth.c4999");
        map.put("7069", "com.cyberia.labyrinth.c3499");
        map.put("7071", "com.cyberia.labyrinth.c999");
        map.put("7072", "com.cyberia.labyrinth.c999");
        map.put("7073", "com.cyberia.labyrinth.c999");

        if (map.containsKey(productId)) {
            String mappedProductId = map.get(productId);
            // The SDK takes price before orderId, unlike this method's own parameter order.
            runOnUiThread(() -> ILSdk.getInstance().pay(mappedProductId, productName, price, orderId, extraData));
        } else {
            runOnUiThread(() -> ILSdk.getInstance().pay(productId, productName, price, orderId, extraData));
        }
    }

    @JavascriptInterface
    public void trackAppsflyerEvent(String eventName, String jsonValues) {
        Log.d("Unicorn", "appsflyer: " + eventName + " " + jsonValues);
        try {
            // Each top-level key of the JSON is copied into the map with its parsed value, so
            // numbers stay numbers and nested values stay JSONObject or JSONArray; malformed JSON
            // is logged and the event is not sent.
            JSONObject jsonObject = new JSONObject(jsonValues);
            Map<String, Object> values = new HashMap<>();
            Iterator<String> it = jsonObject.keys();

            while (it.hasNext()) {
                String key = it.next();
                Object value = jsonObject.get(key);
                values.put(key, value);
            }

            ILSdk.getInstance().trackAppsflyerEvent(eventName, values);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void trackFbAppEvent(String eventName, String jsonValues) {
        Log.d("Unicorn", "fb: " + eventName + " " + jsonValues);
        // The JSON string is passed on unparsed.
        ILSdk.getInstance().trackFbAppEvent(eventName, jsonValues);
    }

    @JavascriptInterface
    public void trackGoogleAppEvent(String eventName, String jsonValues) {
        Log.d("Unicorn", "google " + eventName + " " + jsonValues);
        try {
            JSONObject jsonObject = new JSONObject(jsonValues);
            Bundle params = new Bundle();
            Iterator<String> it = jsonObject.keys();

            while (it.hasNext()) {
                String key = it.next();
                // getString turns every value into text, so {"level":3} becomes the Bundle entry
                // level = "3"; malformed JSON is logged and nothing is logged to Firebase.
                String value = jsonObject.getString(key);
                params.putString(key, value);
            }

            mFirebaseAnalytics.logEvent(eventName, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openUrl(final String url) {
        Log.d("Unicorn", url);
        runOnUiThread(() -> {
            // The URL is handed to whichever app handles ACTION_VIEW for it, outside the WebView.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

    /**
     * Runs a script in the page on the UI thread and logs both the script and its result, which
     * the WebView returns as a JSON string.
     */
    public void exeJs(String js) {
        Log.d("Unicorn", "Exe: " + js);
        runOnUiThread(() -> {
            _webview.evaluateJavascript(js, value -> Log.d("Unicorn", value));
        });
    }
}
