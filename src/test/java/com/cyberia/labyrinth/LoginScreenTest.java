/*
 * Tests the login screen as a logged-in user reaches it. The setup opens the centre, clicks change
 * user and builds the login screen from the intent that click produced. Email registration, email
 * login and Facebook login are then driven through the screen's buttons and callbacks. switched
 * waits for the game page to reload, checks that both screens are finishing and returns the new
 * current account.
 */
package com.cyberia.labyrinth;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyberia.center.ILCenterActivity;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.login.ILLoginActivity;
import com.cyberia.utils.ResourceUtil;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private Host host;
    private MainActivity main;
    private ILCenterActivity centre;
    private ILLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch();
        LoginTest.login(main);
        centre = Robolectric.buildActivity(ILCenterActivity.class).setup().get();
        centre.findViewById(ResourceUtil.getId(centre, "sdk_center_changeuser")).performClick();
        Intent opened = shadowOf(centre).getNextStartedActivity();
        // Built from the intent the centre started, so the screen gets whatever the centre passed
        // it.
        screen = Robolectric.buildActivity(ILLoginActivity.class, opened).setup().get();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void emailRegistrationThenEmailLoginSwitchTheAccount() throws Exception {
        // A malformed address is refused locally with a tip, before any request.
        fill("not-an-email", "pw");
        click("sdk_login_regist");
        assertEquals("請輸入正確的信箱", ShadowToast.getTextOfLatestToast());

        fill("new@b.com", "pw");
        click("sdk_login_regist");
        Account registered = switched();
        // Email registration stores the address as the account's channel id.
        assertEquals("new@b.com", registered.getChannelId());

        // The first screen finished on success, so a new one is built for the login part.
        screen = Robolectric.buildActivity(ILLoginActivity.class).setup().get();
        // A wrong password gives the failure toast and keeps the screen open.
        fill("new@b.com", "wrong");
        click("sdk_login_submit");
        Host.waitFor(() -> "登入失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        fill("new@b.com", "pw");
        click("sdk_login_submit");
        // Logging in with the right password switches to the same account the registration
        // created.
        assertEquals(registered.getId(), switched().getId());
    }

    @Test
    public void facebookLoginSwitchesTheAccountAndACancelGetsATip() throws Exception {
        click("sdk_login_fb");
        assertEquals(FacebookActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Cancelling the Facebook login gives the same failure toast as a refused login.
        screen.onCancel();
        Host.waitFor(() -> "登入失敗".equals(ShadowToast.getTextOfLatestToast()));

        // Sets a current access token and profile for user fb-user-1 before delivering the login
        // result as Facebook would.
        AccessToken token = new AccessToken("fb-token", "100000000000000", "fb-user-1", Collections.singleton("public_profile"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile("fb-user-1", "Ann", null, null, "Ann", null));
        screen.onSuccess(new LoginResult(token, token.getPermissions(), Collections.emptySet()));

        Account account = switched();
        assertEquals("fb-user-1", account.getChannelId());
        // Facebook accounts carry channel type 1 and the Facebook user id as their channel id.
        assertEquals(1, account.getChannelType());
    }

    private Account switched() throws InterruptedException {
        WebView page = main.findViewById(R.id.webview);
        // The reload count is taken before waiting, so only a reload caused by this switch ends
        // the wait.
        int reloads = shadowOf(page).getReloadInvocations();
        Host.waitFor(() -> shadowOf(page).getReloadInvocations() > reloads);
        // Both the login screen and the centre that opened it must be finishing.
        assertTrue(screen.isFinishing() && centre.isFinishing());
        assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
        return LocalDataSource.getInstance(host.app).getCurAccount();
    }

    private void fill(String email, String password) {
        ((EditText) screen.findViewById(ResourceUtil.getId(screen, "sdk_login_email"))).setText(email);
        ((EditText) screen.findViewById(ResourceUtil.getId(screen, "sdk_login_password"))).setText(password);
    }

    private void click(String id) {
        screen.findViewById(ResourceUtil.getId(screen, id)).performClick();
    }
}
