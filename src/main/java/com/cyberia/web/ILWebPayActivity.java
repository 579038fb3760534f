package com.cyberia.web;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyberia.common.ILBaseActivity;
import com.cyberia.utils.ResourceUtil;

/**
 * Shows a web payment page. The page reports its outcome through android.onPayResult(paid); the
 * result goes back with the order and sku, code 0 for paid and 1 for failed. Leaving the page
 * without an outcome reports a failure.
 */
public class ILWebPayActivity extends ILBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_web_pay"));
        watchBackBtn();

        TextView toolbarTxt = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        toolbarTxt.setText(ResourceUtil.getStringId(this, "sdk_pay_title"));

        setResult(1, getIntent());

        WebView webView = findViewById(ResourceUtil.getId(this, "sdk_web_pay_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "android");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @JavascriptInterface
    public void onPayResult(boolean paid) {
        runOnUiThread(() -> {
            setResult(paid ? 0 : 1, getIntent());
            finish();
        });
    }
}
