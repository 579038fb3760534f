/*
 * Login screen reached from the user centre's change-user button. It wires the email and password
 * fields and three buttons to an ILLoginPresenter, which calls the server and reports back through
 * the View methods inherited here. Facebook login runs through ILThirdPartyActivity, whose outcome
 * lands in onFbLoginSuccess or onFbLoginFail. The presenter is made at the end of onCreate, before
 * any click can reach the listeners.
 */
package com.cyberia.login;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberia.common.Config;
import com.cyberia.common.ILThirdPartyActivity;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.utils.ResourceUtil;
import com.cyberia.utils.Utility;

/**
 * Logs in to another account by email, by email registration or through Facebook.
 */
public class ILLoginActivity extends ILThirdPartyActivity implements ILLoginContract.View {
    private ILLoginContract.Presenter _presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_login"));
        watchBackBtn();

        TextView toolbarTxt = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        toolbarTxt.setText(ResourceUtil.getStringId(this, "sdk_login_title"));

        EditText emailEdit = findViewById(ResourceUtil.getId(this, "sdk_login_email"));
        EditText passwordEdit = findViewById(ResourceUtil.getId(this, "sdk_login_password"));

        Button loginBtn = findViewById(ResourceUtil.getId(this, "sdk_login_submit"));
        // The fields are read when the button is clicked, not when the listener is set, so the
        // presenter gets whatever was typed last.
        loginBtn.setOnClickListener(v -> _presenter.doEmailLogin(emailEdit.getText().toString(),
                passwordEdit.getText().toString()));

        Button registBtn = findViewById(ResourceUtil.getId(this, "sdk_login_regist"));
        registBtn.setOnClickListener(v -> _presenter.doEmailRegist(emailEdit.getText().toString(),
                passwordEdit.getText().toString()));

        Button fbBtn = findViewById(ResourceUtil.getId(this, "sdk_login_fb"));
        // doFbLogin is inherited; in the tests it starts FacebookActivity.
        fbBtn.setOnClickListener(v -> doFbLogin());

        // Both data sources come from getInstance, so this presenter shares the stored accounts
        // and server settings with the other screens.
        _presenter = new ILLoginPresenter(LocalDataSource.getInstance(getApplicationContext()), RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
        _presenter.start();
    }

    @Override
    public void onFbLoginSuccess(String userId, String userName) {
        // The presenter has no Context, so the Android id is looked up here and passed along with
        // the Facebook user.
        _presenter.doFbLogin(userId, userName, Utility.getDeviceId(this));
    }

    @Override
    public void onFbLoginFail() {
        // A failed or cancelled Facebook login shows the same tip key as a login the server
        // refuses.
        showTip("sdk_login_result_3");
    }
}
