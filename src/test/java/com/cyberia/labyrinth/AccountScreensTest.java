package com.cyberia.labyrinth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberia.bind.ILBindActivity;
import com.cyberia.bind.ILBindEmailActivity;
import com.cyberia.center.ILCenterActivity;
import com.cyberia.common.Config;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.data.remote.RemoteDataSourceCallback;
import com.cyberia.history.ILHistoryActivity;
import com.cyberia.instant.ILInstantGameActivity;
import com.cyberia.login.ILLoginActivity;
import com.cyberia.utils.ResourceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private Host host;
    private MainActivity main;
    private LocalDataSource local;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch();
        // Leaves a current account in the local store, which every screen here reads.
        LoginTest.login(main);
        // The same instance the screens get, because Host cleared the singleton before launch.
        local = LocalDataSource.getInstance(host.app);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void centreShowsTheUidAndOpensBindingsAndChangeUser() {
        Activity centre = Robolectric.buildActivity(ILCenterActivity.class).setup().get();
        // The label must be the exact text the centre builds from the current account's id.
        assertEquals("UID：" + local.getCurAccount().getId(), text(centre, "sdk_center_uid_txt"));

        click(centre, "sdk_center_bind");
        assertEquals(ILBindActivity.class.getName(), nextStarted(centre));
        // With only the current account stored, change user goes straight to the login screen.
        click(centre, "sdk_center_changeuser");
        assertEquals(ILLoginActivity.class.getName(), nextStarted(centre));

        // A second stored account makes change user open the history list instead.
        local.saveAccount(other("stale"), false);
        click(centre, "sdk_center_changeuser");
        assertEquals(ILHistoryActivity.class.getName(), nextStarted(centre));
    }

    @Test
    public void bindingsShowTheBoundEmailAndOfferTheFormOnlyWithNoneBound() {
        Activity bind = Robolectric.buildActivity(ILBindActivity.class).setup().get();
        click(bind, "sdk_bind_email");
        assertEquals(ILBindEmailActivity.class.getName(), nextStarted(bind));

        // Once the current account has an email, the screen shows it, and the email button starts
        // nothing.
        Account account = local.getCurAccount();
        account.setEmail("a@b.com");
        local.saveAccount(account, true);
        bind = Robolectric.buildActivity(ILBindActivity.class).setup().get();
        assertEquals("a@b.com", text(bind, "sdk_bind_email_status"));
        click(bind, "sdk_bind_email");
        assertNull(shadowOf(bind).getNextStartedActivity());
    }

    @Test
    public void bindEmailChecksTheAddressThenStoresItOrTellsTheRefusal() throws Exception {
        Activity form = Robolectric.buildActivity(ILBindEmailActivity.class).setup().get();
        // Both an empty and a malformed address are refused locally with the same tip, before any
        // request.
        for (String bad : new String[]{"", "not-an-email"}) {
            submit(form, "sdk_bind_email_address", bad, "sdk_bind_email_submit");
            assertEquals("請輸入正確的信箱", ShadowToast.getTextOfLatestToast());
        }
        submit(form, "sdk_bind_email_address", "a@b.com", "sdk_bind_email_submit");
        // The form finishes only after the server accepts, and the address is then on the current
        // account.
        Host.waitFor(form::isFinishing);
        assertEquals("a@b.com", local.getCurAccount().getEmail());

        // The same screen must also handle a server refusal, checked with a token the server
        // rejects.
        assertRefusalTip(ILBindEmailActivity.class, "sdk_bind_email_address", "sdk_bind_email_submit");
    }

    @Test
    public void instantGameBindStoresTheAddressOrTellsTheRefusal() throws Exception {
        // Built with an empty Intent, so the screen starts with no extras.
        Activity screen = Robolectric.buildActivity(ILInstantGameActivity.class, new Intent()).setup().get();
        submit(screen, "sdk_instant_game_id", "c@d.com", "sdk_instant_game_submit");
        Host.waitFor(screen::isFinishing);
        assertEquals("c@d.com", local.getCurAccount().getEmail());

        assertRefusalTip(ILInstantGameActivity.class, "sdk_instant_game_id", "sdk_instant_game_submit");
    }

    @Test
    public void historyListsTheAccountsAndSwitchesToOne() throws Exception {
        Account guest = local.getCurAccount();
        AtomicReference<Account> registered = new AtomicReference<>();
        // Registers a second account straight through the data source and stores it as not
        // current, so history has two entries.
        remote().doEmailRegist("e@f.com", "pw", new LoginCB(registered));
        Host.waitFor(() -> registered.get() != null);
        local.saveAccount(registered.get(), false);

        Activity history = Robolectric.buildActivity(ILHistoryActivity.class).setup().get();
        ListView list = history.findViewById(ResourceUtil.getId(history, "sdk_history_list"));
        // The guest shows at position 0 and the registered account at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(guest.getRegTime(), text(list.getChildAt(0), "sdk_history_item_time"));
        assertEquals("UID：" + registered.get().getId(), text(list.getChildAt(1), "sdk_history_item_uid"));

        // On success the screen finishes, the registered account becomes current, the login toast
        // shows and the game page reloads exactly once.
        shadowOf(list).performItemClick(1);
        Host.waitFor(history::isFinishing);
        assertEquals(registered.get().getId(), local.getCurAccount().getId());
        assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf((WebView) main.findViewById(R.id.webview)).getReloadInvocations());

        click(history, "sdk_history_change");
        assertEquals(ILLoginActivity.class.getName(), nextStarted(history));
    }

    @Test
    public void historySwitchWithARefusedTokenGetsATip() throws Exception {
        // The server refuses the token stale, so switching to this account shows the failure toast
        // and leaves the list open.
        local.saveAccount(other("stale"), false);
        Activity history = Robolectric.buildActivity(ILHistoryActivity.class).setup().get();
        ListView list = history.findViewById(ResourceUtil.getId(history, "sdk_history_list"));
        shadowOf(list).performItemClick(1);
        Host.waitFor(() -> "登入失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(history.isFinishing());
    }

    @Test
    public void getUrlGivesTheServersUrlAndEmptyOnANetworkFailure() throws Exception {
        AtomicReference<String> url = new AtomicReference<>();
        // With the server up, the page URL for id 3 comes back. With the server stopped, the
        // callback still runs, with an empty string.
        remote().getUrl(3, url::set);
        Host.waitFor(() -> url.get() != null);
        assertEquals("http://localhost:18080/page/3", url.get());

        host.server.stop();
        // Cleared so that the wait below ends on the second answer, not the first.
        url.set(null);
        remote().getUrl(3, url::set);
        Host.waitFor(() -> url.get() != null);
        assertEquals("", url.get());
    }

    @Test
    public void getUrlGivesEmptyWhenTheServerRefuses() throws Exception {
        host.server.stop();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        refusing.createContext("/", exchange -> {
            byte[] out = "{\"c\":1}".getBytes();
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        refusing.start();
        AtomicReference<String> url = new AtomicReference<>();
        try {
            remote().getUrl(3, url::set);
            Host.waitFor(() -> url.get() != null);
            assertEquals("", url.get());
        } finally {
            // Stopped with no delay so the port is free again for later tests.
            refusing.stop(0);
        }
    }

    @Test
    public void savingACurrentAccountLeavesItTheOnlyCurrentOne() {
        Account guest = local.getCurAccount();
        // Saving another account as current demotes the guest. Saving the guest as current again
        // switches back, and both accounts stay stored.
        local.saveAccount(other("t2"), true);
        assertEquals("200000", local.getCurAccount().getId());
        // The expiry must come back unchanged from the integer column.
        assertEquals(1767225600L, local.getCurAccount().getExpiredTime());
        local.saveAccount(guest, true);
        assertEquals(guest.getId(), local.getCurAccount().getId());
        assertEquals(2, local.getAllAccounts().size());
    }

    /**
     * Gives the current account a token the server refuses, then submits a valid address on a new
     * screen of the given class. The bind must fail with the failure toast, and the screen must
     * stay open.
     */
    private void assertRefusalTip(Class<? extends Activity> screenClass, String field, String submit) throws Exception {
        Account account = local.getCurAccount();
        account.setToken("stale");
        local.saveAccount(account, true);
        Activity screen = Robolectric.buildActivity(screenClass, new Intent()).setup().get();
        submit(screen, field, "g@h.com", submit);
        Host.waitFor(() -> "綁定失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    private RemoteDataSource remote() {
        // Uses the same server settings as the app, read from the main activity's meta-data.
        return RemoteDataSource.getInstance(new Config(main));
    }

    /**
     * Builds a second account with a fixed id and the caller's token. Its id differs from the
     * guest's here, since saving it adds a second stored account.
     */
    private static Account other(String token) {
        Account account = new Account();
        account.setId("200000");
        account.setToken(token);
        account.setRegTime("2026-01-01 00:00:00");
        account.setEmail("");
        account.setExpiredTime(1767225600L);
        return account;
    }

    private static String text(Activity activity, String id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Resolves the id by name in the view's package, the way ResourceUtil does for the SDK's own
     * views.
     */
    private static String text(View root, String id) {
        return ((TextView) root.findViewById(ResourceUtil.getId(root.getContext(), id))).getText().toString();
    }

    private static void click(Activity activity, String id) {
        activity.findViewById(ResourceUtil.getId(activity, id)).performClick();
    }

    private static void submit(Activity activity, String field, String value, String button) {
        ((EditText) activity.findViewById(ResourceUtil.getId(activity, field))).setText(value);
        click(activity, button);
    }

    /**
     * Robolectric removes each started intent as it is read, so successive calls return successive
     * starts.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Records a successful login and ignores failures, so a test waiting on the result times out
     * if the server refuses.
     */
    static class LoginCB implements RemoteDataSourceCallback.ILoginCB {
        private final AtomicReference<Account> _result;

        LoginCB(AtomicReference<Account> result) {
            _result = result;
        }

        public void onSuccess(Account account) {
            _result.set(account);
        }

        public void onFailure() {
        }
    }
}
