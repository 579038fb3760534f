/*
 * Shows the locally stored accounts in a list and lets the user log back in to one by tapping it,
 * or open the login screen. The presenter is built in onCreate and its start runs on every
 * onResume, so the list is reloaded from LocalDataSource each time the screen returns to the
 * foreground and comes back through onLoad. Taps are resolved against _allAccounts, which onLoad
 * replaces along with the adapter, so list positions and accounts stay aligned.
 */
package com.cyberia.history;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyberia.common.Config;
import com.cyberia.common.ILBaseActivity;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.login.ILLoginActivity;
import com.cyberia.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILHistoryActivity extends ILBaseActivity implements ILHistoryContract.View {
    private ListView _listView;
    /**
     * Starts empty, so a tap before the first onLoad hits the size guard instead of failing.
     */
    private List<Account> _allAccounts = new ArrayList<>();

    private ILHistoryContract.Presenter _presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_history"));

        ImageView backBtn = findViewById(ResourceUtil.getId(this, "sdk_history_back"));
        backBtn.setOnClickListener(v -> {
            finish();
        });

        ImageView switchBtn = findViewById(ResourceUtil.getId(this, "sdk_history_change"));
        switchBtn.setOnClickListener(v -> {
            _presenter.openLogin();
        });

        _listView = findViewById(ResourceUtil.getId(this, "sdk_history_list"));

        // The tapped row's position indexes straight into _allAccounts; the guard drops any
        // position past its end, for example position 3 when only three accounts are held.
        _listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= _allAccounts.size()) {
                return;
            }
            Account account = _allAccounts.get(position);
            _presenter.doTokenLogin(account.getToken());
        });

        _presenter = new ILHistoryPresenter(LocalDataSource.getInstance(getApplicationContext()), RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _presenter.start();
    }

    @Override
    public void onLoad(List<Account> list) {
        _allAccounts = list;
        
        List<Map<String, Object>> data = new ArrayList<>();

        for (Account account : list) {
            Map<String, Object> item = new HashMap<>();

            // The uid column text comes from the sdk_center_uid format string with the account id
            // filled in.
            String uid = getString(ResourceUtil.getStringId(this, "sdk_center_uid"), account.getId());
            item.put("uid", uid);
            item.put("time", account.getRegTime());
            data.add(item);
        }

        // Key names and view ids are paired by position, so "uid" fills sdk_history_item_uid and
        // "time" fills sdk_history_item_time.
        SimpleAdapter adapter = new SimpleAdapter(this, data, ResourceUtil.getLayoutId(this, "sdk_user_history_item"), 
        new String[]{"uid", "time"}, 
        new int[]{ResourceUtil.getId(this, "sdk_history_item_uid"), ResourceUtil.getId(this, "sdk_history_item_time")});

        // Only the adapter swap touches the view, and it is posted to the UI thread so onLoad can
        // also be called from a background thread.
        runOnUiThread(() -> {
            _listView.setAdapter(adapter);
        });
    }

    @Override
    public void showLogin() {
        Intent intent = new Intent(this, ILLoginActivity.class);
        startActivity(intent);
    }
}
