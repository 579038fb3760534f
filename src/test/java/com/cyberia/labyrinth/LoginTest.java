/*
 * Robolectric tests of MainActivity's login and its floating button, each on a fresh Host whose
 * server is stopped after every test. login() calls doLogin and returns the last JavaScript that
 * the page's WebView evaluated, so the tests read success or failure from what the page was told.
 * The first test launches twice, the second time with the server already stopped, and expects the
 * same success script both times.
 */
package com.cyberia.labyrinth;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyberia.center.ILCenterActivity;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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
    public void firstRunLogsInAsGuestAndLaterRunsUseTheStoredAccount() throws Exception {
        MainActivity activity = host.launch();
        String success = login(activity);

        Account account = LocalDataSource.getInstance(host.app).getCurAccount();
        // The page gets the stored account's quoted id, then 0, then its quoted token. Comparing
        // against the stored Account ties the stored account to what the page was told.
        assertEquals("javascript:window.g2b.onLoginSuccess(" + JSONObject.quote(account.getId()) + ", 0, "
                + JSONObject.quote(account.getToken()) + ")", success);
        assertEquals("device-1", account.getChannelId());
        assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
        // After login the content view holds two children; the drag test takes the second one as
        // the float button.
        assertEquals(2, content(activity).getChildCount());

        // The server is stopped before the second launch, so an identical success script can only
        // come from the account stored by the first run.
        host.server.stop();
        assertEquals(success, login(host.launch()));
    }

    @Test
    public void failedLoginTellsThePage() throws Exception {
        // Stopping the server before launch makes the login request fail. The page then gets
        // onLoginFail, a failure toast shows, and no account is stored.
        host.server.stop();
        assertEquals("javascript:window.g2b.onLoginFail()", login(host.launch()));
        assertEquals("登入失敗", ShadowToast.getTextOfLatestToast());
        assertNull(LocalDataSource.getInstance(host.app).getCurAccount());
    }

    @Test
    public void floatButtonDragsSnapsToTheNearerEdgeAndOpensTheCentreOnAShortPress() throws Exception {
        MainActivity activity = host.launch();
        login(activity);
        View button = content(activity).getChildAt(1);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, width - 10, 40);
        // The move is 40 pixels below the down point at (0,0), so the button's Y is its layout top
        // plus 40.
        assertEquals(40 + button.getTop(), button.getY(), 0.1);
        // This gesture is held for 200 ms and moved. The null check after the release shows that
        // it does not open the centre.
        Thread.sleep(200);
        touch(button, MotionEvent.ACTION_UP, width - 10, 40);
        // The release at width - 10 is nearer the right edge, so the button snaps to width minus
        // its own width.
        assertEquals(width - button.getWidth(), button.getX(), 0.1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, 20 - width, 0);
        Thread.sleep(200);
        // Moving by 20 - width leaves the button near the left edge, so it snaps to X 0.
        touch(button, MotionEvent.ACTION_UP, 20 - width, 0);
        assertEquals(0, button.getX(), 0.1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A down and an up at the same point with no pause is the short press, and it starts
        // ILCenterActivity.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(ILCenterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static String login(MainActivity activity) throws InterruptedException {
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        activity.doLogin();
        // Waiting until the page has evaluated any script is needed because the login answer
        // arrives after doLogin returns.
        Host.waitFor(() -> page.getLastEvaluatedJavascript() != null);
        return page.getLastEvaluatedJavascript();
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static void touch(View view, int action, float x, float y) {
        // The coordinates are in the view's own space, as dispatchTouchEvent on the view takes
        // them, and both event times are zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
