/*
 * Robolectric tests of MainActivity.doPay on two paths: Google Play in-app billing through
 * host.billing, and MyCard through a web page in ILWebPayActivity, both checked by the host's
 * server. setUp wraps the SDK callback so that each pay outcome is appended to results and still
 * forwarded to the app's own callback. The tests drive each step by hand: billing.pay() and
 * server.markPaid for Play, and the page's JavaScript interface or finish() for MyCard. They then
 * feed the activity result back through onActivityResult with request code 1001 or 5678.
 */
package com.cyberia.labyrinth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.cyberia.ISdkCB;
import com.cyberia.common.Global;
import com.cyberia.utils.ResourceUtil;
import com.cyberia.web.ILWebPayActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Every outcome of the doPay calls below, success or failure, reports this sku.
     */
    private static final String SKU = "com.cyberia.labyrinth.c99";

    private Host host;
    private MainActivity main;
    /**
     * A copy-on-write list, so the polling in result() can read it while a callback appends to it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch();
        // The app's own callback is kept so that the wrapper forwards every call to it after
        // recording pay outcomes.
        ISdkCB app = Global.getInstance().getSdkCB();
        Global.getInstance().setSdkCB(new ISdkCB() {
            public void onLoginSuccess(String accountId, int chId, String token) {
                app.onLoginSuccess(accountId, chId, token);
            }

            public void onLoginFailure() {
                app.onLoginFailure();
            }

            public void onChangeUser(String accountId, int chId, String token) {
                app.onChangeUser(accountId, chId, token);
            }

            public void onPaySuccess(String sku, String reserve) {
                results.add("success " + sku + " " + reserve);
                app.onPaySuccess(sku, reserve);
            }

            public void onPayFailure(String sku) {
                results.add("failure " + sku);
                app.onPayFailure(sku);
            }
        });
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void googlePlayPathBuysConsumesAndHasTheServerCheck() throws Exception {
        LoginTest.login(main);
        Intent paid = buy();
        // Marking the purchase token from the buy result as paid lets the server's Google check
        // accept this purchase once.
        host.server.markPaid(new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
        main.onActivityResult(1001, Activity.RESULT_OK, paid);

        // The reserve is the Play order id; GPA.1 is the first order that this fresh billing
        // service pays.
        assertEquals("success " + SKU + " GPA.1", result());
        // An empty owned list after success shows the purchase was consumed.
        assertTrue(host.billing.getPurchases(3, main.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void myCardPathShowsThePaymentPageAndReturnsItsResult() throws Exception {
        LoginTest.login(main);
        host.server.setThirdPartyPayOpen(true);
        ILWebPayActivity page = openMyCard();
        // MC1 is the first order of the fresh server's start_payment, and the page loads that
        // order's URL.
        assertEquals("http://localhost:18080/mycard?order=MC1", shadowOf(webView(page)).getLastLoadedUrl());

        ((ILWebPayActivity) shadowOf(webView(page)).getJavascriptInterface("android")).onPayResult(true);
        Host.waitFor(page::isFinishing);
        // The page's result code and intent go back to the main activity under 5678, as the real
        // activity-result path would deliver them.
        main.onActivityResult(5678, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("success " + SKU + " MC1", result());
    }

    @Test
    public void googlePlayFailuresReachOnPayFailure() throws Exception {
        // Before any login, doPay reports failure straight away.
        main.doPay("1", "gem", "order-1", "extra", 99);
        assertEquals("failure " + SKU, result());

        LoginTest.login(main);
        buy();
        // A cancelled buy result gives a failure.
        main.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertEquals("failure " + SKU, result());

        // unpaid: the server refuses, and the check is sent once more
        main.onActivityResult(1001, Activity.RESULT_OK, buy());
        assertEquals("failure " + SKU, result());
        // Only checks logged under the tag "Unicorn" with the Google check URL are counted. The
        // cancelled buy sent none, so both logged checks come from the unpaid buy.
        long checks = ShadowLog.getLogsForTag("Unicorn").stream()
                .filter(log -> log.msg.startsWith("url: http://localhost:18080/app_pay/google")).count();
        assertEquals(2, checks);
    }

    @Test
    public void myCardFailuresReachOnPayFailure() throws Exception {
        LoginTest.login(main);
        host.server.setThirdPartyPayOpen(true);
        main.doPay("1", "gem", "order-1", "extra", 99);
        // The negative button of the payment choice cancels it, and that counts as a failure.
        choiceDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("failure " + SKU, result());

        ILWebPayActivity page = openMyCard();
        // Closing the page without a reported result gives a failure.
        page.finish();
        main.onActivityResult(5678, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("failure " + SKU, result());
    }

    private Intent buy() throws Exception {
        main.doPay("1", "gem", "order-1", "extra", 99);
        Host.waitFor(() -> host.billing.getPendingSku() != null);
        assertEquals(SKU, host.billing.getPendingSku());
        return host.billing.pay();
    }

    private ILWebPayActivity openMyCard() throws InterruptedException {
        // Resetting drops dialogs from earlier doPay calls, so choiceDialog finds the one this
        // call opens.
        ShadowAlertDialog.reset();
        main.doPay("1", "gem", "order-1", "extra", 99);
        // Item 1 of the choice leads to the MyCard page, as the activity check below confirms.
        shadowOf(choiceDialog()).clickOnItem(1);
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ILWebPayActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started activity, so the page is built by hand from the
        // recorded intent.
        return Robolectric.buildActivity(ILWebPayActivity.class, intent).setup().get();
    }

    /**
     * The payment choice, once it shows over the SDK's loading dialog.
     */
    private static AlertDialog choiceDialog() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so without the second test the loading dialog itself
        // would match.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static WebView webView(ILWebPayActivity page) {
        // The WebView's id is looked up by name at runtime through ResourceUtil.
        return page.findViewById(ResourceUtil.getId(page, "sdk_web_pay_webview"));
    }

    private String result() throws InterruptedException {
        Host.waitFor(() -> !results.isEmpty());
        // Removing the entry means each call consumes one outcome, so successive calls check
        // successive outcomes in order.
        return results.remove(0);
    }
}
