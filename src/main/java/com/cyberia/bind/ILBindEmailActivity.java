/*
 * Collects an email address and submits it to bind to the current account, then closes itself on
 * success. The activity passes the raw field text to ILBindEmailPresenter, which validates it,
 * calls the remote bind and saves the account locally. showLoading, hideLoading and showTip from
 * the contract are satisfied by the ILBaseActivity methods of the same name.
 */
package com.cyberia.bind;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberia.common.Config;
import com.cyberia.common.ILBaseActivity;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.utils.ResourceUtil;

public class ILBindEmailActivity extends ILBaseActivity implements ILBindEmailContract.View {
    private ILBindEmailContract.Presenter _presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this,"activity_sdk_user_bind_email"));
        watchBackBtn();

        TextView toolbarTxt=findViewById(ResourceUtil.getId(this,"sdk_toolbar_txt"));
        toolbarTxt.setText(ResourceUtil.getStringId(this,"sdk_bind_email_title"));

        EditText emailEdit=findViewById(ResourceUtil.getId(this,"sdk_bind_email_address"));

        Button getEmailCodeBtn=findViewById(ResourceUtil.getId(this,"sdk_bind_email_verify_code_getbtn"));
        getEmailCodeBtn.setOnClickListener(v -> {
        });

        Button submitBtn=findViewById(ResourceUtil.getId(this,"sdk_bind_email_submit"));
        // Text is passed unchecked; emptiness and format are checked in the presenter.
        submitBtn.setOnClickListener(v -> _presenter.doBindEmail(emailEdit.getText().toString()));

        // Unlike the bind overview screen, this presenter also needs the remote source, built from
        // a Config of this activity.
        _presenter=new ILBindEmailPresenter(LocalDataSource.getInstance(getApplicationContext()), RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
        _presenter.start();
    }

    @Override
    public void closeView() {
        // Finishing returns to ILBindActivity, whose onResume reloads the account and shows the
        // saved email.
        finish();
    }
}
