/*
 * Single entry point the host game calls for login, payment and analytics events. init must run
 * first: it stores the root activity and callback in Global, creates the login and payment
 * helpers, starts the billing connection and creates the Facebook event logger. Every other method
 * dereferences those fields and would throw before init. login and pay delegate to LoginProcess
 * and IapProcess, and onActivityResult sends activity results back to IapProcess. The two track
 * methods send events to AppsFlyer and to Facebook; for Facebook, a JSON string is turned into the
 * parameter Bundle that each event type expects.
 */
package com.cyberia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.cyberia.common.Global;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ILSdk {
    /**
     * Eagerly created when the class loads, so getInstance always returns this same object.
     */
    private static final ILSdk instance = new ILSdk();

    public static ILSdk getInstance() {
        return instance;
    }

    private LoginProcess _loginProcess;
    private IapProcess _iapProcess;
    private AppEventsLogger _logger;

    /**
     * Order matters: Global must hold the activity and callback before IapProcess.start, which
     * reads the root activity from Global to bind the billing service and build its data sources.
     */
    public void init(Activity rootActivity, ISdkCB cb) {
        Global.getInstance().setRootActivity(rootActivity);
        Global.getInstance().setSdkCB(cb);

        _loginProcess = new LoginProcess();

        _iapProcess = new IapProcess();
        _iapProcess.start();

        _logger  = AppEventsLogger.newLogger(rootActivity);
    }

    public void login() {
        _loginProcess.doLogin();
    }

    public void pay(String sku, String customerId, int price, String serverId, String reserve) {
        _iapProcess.pay(sku, customerId, price, serverId, reserve);
    }

    public void destroy() {
        // Only releases the billing service binding; the login helper and event logger are left as
        // they are.
        _iapProcess.destroy();
    }

    public void onActivityResult(int requestCode , int resultCode , Intent data) {
        // Results without an Intent stop here, because IapProcess reads extras from data for both
        // of its request codes.
        if (data == null)
            return;
        _iapProcess.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * values must be non-null because toString is called on it for the log line; the root activity
     * held in Global serves as the context.
     */
    public void trackAppsflyerEvent(String event, Map<String, Object> values) {
        Log.d("Unicorn", "appsflyer " + event + " " + values.toString());
        AppsFlyerLib.getInstance().trackEvent(Global.getInstance().getRootActivity(), event, values);
    }

    /**
     * jsonValues must be a JSON object string. Each known event reads a fixed set of keys, and a
     * missing key or wrong type raises JSONException, so nothing is logged for that call.
     */
    public void trackFbAppEvent(String event, String jsonValues) {
        Log.d("Unicorn", "fb " + event + " " + jsonValues);
        Bundle bundle = new Bundle();
        try {
            JSONObject values = new JSONObject(jsonValues);

            // Purchases use logPurchase instead of logEvent. The amount is read as a string and
            // parsed to BigDecimal, e.g. "4.99", and the currency field must be a code that
            // Currency.getInstance accepts; bad values throw unchecked exceptions that the
            // JSONException handler below does not catch.
            if (event.equals(AppEventsConstants.EVENT_NAME_PURCHASED)) {
                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT,
                        values.getJSONArray(AppEventsConstants.EVENT_PARAM_CONTENT).toString());

                _logger.logPurchase(new BigDecimal(values.getString("amount")),
                        Currency.getInstance(values.getString(AppEventsConstants.EVENT_PARAM_CURRENCY)),
                        bundle);

            } else if (event.equals(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL)) {

                bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS,
                        values.getInt(AppEventsConstants.EVENT_PARAM_SUCCESS));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT,
                        values.getJSONArray(AppEventsConstants.EVENT_PARAM_CONTENT).toString());

            } else if (event.equals(AppEventsConstants.EVENT_NAME_RATED)) {

                bundle.putInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE,
                        values.getInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT,
                        values.getJSONArray(AppEventsConstants.EVENT_PARAM_CONTENT).toString());

            } else if (event.equals(AppEventsConstants.EVENT_NAME_SEARCHED)) {

                bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS,
                        values.getInt(AppEventsConstants.EVENT_PARAM_SUCCESS));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE));

                bundle.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING,
                        values.getString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT,
                        values.getJSONArray(AppEventsConstants.EVENT_PARAM_CONTENT).toString());


            } else if (event.equals(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO)) {

                bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS,
                        values.getInt(AppEventsConstants.EVENT_PARAM_SUCCESS));

            } else if (event.equals(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST)) {

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,
                        values.getString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY,
                        values.getString(AppEventsConstants.EVENT_PARAM_CURRENCY));

                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT,
                        values.getJSONArray(AppEventsConstants.EVENT_PARAM_CONTENT).toString());

            } else {
                // Any other event copies every top-level key as a string; Android's getString
                // converts non-string values, so {"level":5} becomes level="5".
                Iterator<String> keys = values.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    bundle.putString(key, values.getString(key));
                }
            }

            // Purchases were already sent by logPurchase above, so they are skipped here to avoid
            // sending them twice.
            if (!event.equals(AppEventsConstants.EVENT_NAME_PURCHASED))
                _logger.logEvent(event, bundle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
