/*
 * Screen with one email field and a submit button; the typed text goes to the presenter's
 * doInstantGameLogin, which binds that email to the current account and calls closeView on
 * success. The title is taken from the sdk_bind_email_title string.
 */
package com.cyberia.instant;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberia.common.Config;
import com.cyberia.common.ILBaseActivity;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.utils.ResourceUtil;

public class ILInstantGameActivity extends ILBaseActivity implements ILInstantGameContract.View {

    private ILInstantGameContract.Presenter _presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_instant_game"));

        watchBackBtn();
        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setText(ResourceUtil.getStringId(this, "sdk_bind_email_title"));

        EditText email = findViewById(ResourceUtil.getId(this, "sdk_instant_game_id"));
        Button submitBtn = findViewById(ResourceUtil.getId(this, "sdk_instant_game_submit"));
        submitBtn.setOnClickListener(v -> {
            // The field is read at click time, so whatever was typed last is submitted, including
            // an empty string.
            _presenter.doInstantGameLogin(email.getText().toString());
        });

        _presenter = new ILInstantGamePresenter(LocalDataSource.getInstance(getApplicationContext()), RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
        // The click listener set above only fires after onCreate returns, by which time _presenter
        // is assigned and attached.
        _presenter.start();
    }

    @Override
    public void closeView() {
        finish();
    }
}
