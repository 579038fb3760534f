/*
 * Robolectric tests that MainActivity and ILSdk hand tracking events to AppsFlyer, Facebook and
 * Firebase, plus one test of openUrl. The three libraries' entry points are replaced by the shadow
 * classes below, which append one line per call to the shared calls list instead of running the
 * library. render prints a Map or Bundle sorted by key, quoting strings but not other values. Each
 * expected line therefore shows both a value and whether it arrived as a string or a number.
 */
package com.cyberia.labyrinth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.cyberia.ILSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The libraries' entry points are recorded where the events reach them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackTest.AppsFlyer.class, TrackTest.Facebook.class, TrackTest.Firebase.class})
public class TrackTest {
    // The list is static because Robolectric, not the test, creates the shadow instances. It
    // outlives each test, so setUp clears it after launch.
    private static final List<String> calls = new ArrayList<>();

    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch();
        // Clearing after launch drops anything recorded while the activity started, so index 0 is
        // the first event sent by the test.
        calls.clear();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void pageEventsReachAppsFlyerFacebookAndFirebase() {
        main.trackAppsflyerEvent("af_level_achieved", "{\"af_level\":3,\"af_score\":\"120\"}");
        main.trackFbAppEvent("fb_mobile_level_achieved", "{\"fb_level\":\"3\",\"fb_score\":120}");
        main.trackGoogleAppEvent("level_up", "{\"level\":\"3\",\"score\":120}");

        // AppsFlyer keeps the JSON types: level 3 stays a number and score "120" stays a string.
        assertEquals("appsflyer af_level_achieved {af_level=3, af_score='120'}", calls.get(0));
        // Facebook and Firebase get every value as a string, so the number 120 arrives as '120'.
        assertEquals("facebook fb_mobile_level_achieved {fb_level='3', fb_score='120'}", calls.get(1));
        assertEquals("firebase level_up {level='3', score='120'}", calls.get(2));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        main.openUrl("https://example.com/news");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // openUrl starts an ACTION_VIEW intent whose data is the given URL.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    @Test
    public void facebookEventsGoWithTheirOwnParameters() {
        ILSdk sdk = ILSdk.getInstance();
        // A purchase goes to logPurchase: amount 1.99 and fb_currency USD become its arguments and
        // leave the parameters, while the key "extra" is dropped.
        sdk.trackFbAppEvent("fb_mobile_purchase", "{\"amount\":\"1.99\",\"fb_currency\":\"USD\",\"fb_content_type\":\"gem\","
                + "\"fb_content\":[{\"id\":\"1\"}],\"extra\":\"x\"}");
        sdk.trackFbAppEvent("fb_mobile_tutorial_completion", "{\"fb_success\":1,\"fb_content_id\":\"t1\",\"fb_content\":[],\"extra\":\"x\"}");
        sdk.trackFbAppEvent("fb_mobile_rate", "{\"fb_max_rating_value\":5,\"fb_content_id\":\"c\",\"fb_content_type\":\"map\",\"fb_content\":[]}");
        sdk.trackFbAppEvent("fb_mobile_search", "{\"fb_success\":0,\"fb_content_id\":\"c\",\"fb_content_type\":\"map\","
                + "\"fb_search_string\":\"maze\",\"fb_content\":[]}");
        sdk.trackFbAppEvent("fb_mobile_add_payment_info", "{\"fb_success\":1,\"extra\":\"x\"}");
        sdk.trackFbAppEvent("fb_mobile_add_to_wishlist", "{\"fb_content_id\":\"c\",\"fb_content_type\":\"map\",\"fb_currency\":\"TWD\","
                + "\"fb_content\":[],\"extra\":\"x\"}");
        sdk.trackFbAppEvent("fb_mobile_rate", "{\"fb_content_id\":\"c\"}");
        sdk.trackFbAppEvent("custom", "not json");

        // A JSON array such as fb_content is passed on as its JSON text, in quotes.
        assertEquals("facebook purchase 1.99 USD {fb_content='[{\"id\":\"1\"}]', fb_content_type='gem'}", calls.get(0));
        // fb_success stays a number, 1, while the content fields are strings.
        assertEquals("facebook fb_mobile_tutorial_completion {fb_content='[]', fb_content_id='t1', fb_success=1}", calls.get(1));
        assertEquals("facebook fb_mobile_rate {fb_content='[]', fb_content_id='c', fb_content_type='map', fb_max_rating_value=5}",
                calls.get(2));
        assertEquals("facebook fb_mobile_search {fb_content='[]', fb_content_id='c', fb_content_type='map', fb_search_string='maze', "
                + "fb_success=0}", calls.get(3));
        // For add_payment_info only fb_success survives; "extra" is dropped.
        assertEquals("facebook fb_mobile_add_payment_info {fb_success=1}", calls.get(4));
        // Unlike the purchase, the wishlist event keeps fb_currency as an ordinary string
        // parameter.
        assertEquals("facebook fb_mobile_add_to_wishlist {fb_content='[]', fb_content_id='c', fb_content_type='map', "
                + "fb_currency='TWD'}", calls.get(5));
        // a missing parameter or a malformed json is caught, and nothing is logged
        assertEquals(6, calls.size());
    }

    private static String render(Map<String, ?> values) {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so the output order does not depend on how the
        // Map or Bundle iterates.
        for (Map.Entry<String, ?> entry : new TreeMap<>(values).entrySet()) {
            Object value = entry.getValue();
            // For example, {"a":1,"b":"1"} renders as {a=1, b='1'}: strings are quoted and numbers
            // are left bare.
            text.append(text.length() == 0 ? "{" : ", ").append(entry.getKey()).append('=')
                    .append(value instanceof String ? "'" + value + "'" : value);
        }
        return text.append('}').toString();
    }

    private static String render(Bundle bundle) {
        Map<String, Object> values = new TreeMap<>();
        // Each Bundle value is taken as the boxed object stored there, so its type shows through
        // in render.
        for (String key : bundle.keySet())
            values.put(key, bundle.get(key));
        return render(values);
    }

    // Replaces AppsFlyerLib.trackEvent, so the recorded line is the event name and its value map
    // as AppsFlyer would receive them.
    @Implements(AppsFlyerLib.class)
    public static class AppsFlyer {
        @Implementation
        protected void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
            calls.add("appsflyer " + eventName + " " + render(eventValues));
        }
    }

    // Replaces both AppEventsLogger entry points. A purchase is told apart by its "facebook
    // purchase" prefix and its amount and currency.
    @Implements(AppEventsLogger.class)
    public static class Facebook {
        @Implementation
        protected void logEvent(String eventName, Bundle parameters) {
            calls.add("facebook " + eventName + " " + render(parameters));
        }

        @Implementation
        protected void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
            calls.add("facebook purchase " + purchaseAmount + " " + currency + " " + render(parameters));
        }
    }

    // Replaces FirebaseAnalytics.logEvent, recording the event name and its Bundle.
    @Implements(FirebaseAnalytics.class)
    public static class Firebase {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            calls.add("firebase " + name + " " + render(params));
        }
    }
}
