/*
 * Stand-in for Google Play's billing service, which can't be had here: it keeps its owned
 * purchases in memory and answers unpaid. A buy stays pending until a test's own call to pay()
 * delivers the buy flow's result, as Play's purchase screen would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final String CURRENCY = "TWD";

    private final Context _context;
    private final Map<String, String> _owned = new LinkedHashMap<>();
    private String _pendingSku;
    private String _pendingPayload;
    private int _lastOrder;

    public PlayBillingService(Context context) {
        _context = context;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "0")
                        .put("price_amount_micros", "0").put("price_currency_code", CURRENCY)
                        .put("title", sku).put("description", sku).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        _pendingSku = sku;
        _pendingPayload = developerPayload;
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(_owned.values()));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return _owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * The sku of the buy flow that waits for its result, or null.
     */
    public synchronized String getPendingSku() {
        return _pendingSku;
    }

    /**
     * Pays the pending buy: the purchase becomes owned, and the result that Play's purchase screen
     * would return is given back.
     */
    public synchronized Intent pay() throws JSONException {
        String token = UUID.randomUUID().toString();
        String purchase = new JSONObject().put("orderId", "GPA." + (++_lastOrder))
                .put("packageName", _context.getPackageName()).put("productId", _pendingSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", _pendingPayload).put("purchaseToken", token).toString();
        _owned.put(token, purchase);
        _pendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
