/*
 * Shows the current account's bound email on a settings screen and opens the email-binding screen
 * when the email row is tapped. The activity only wires views and forwards taps, while
 * ILBindPresenter reads the current account from LocalDataSource and calls back onBindEmail or
 * showBindEmail. Because the presenter is restarted in onResume, coming back from the binding
 * screen re-reads the account and refreshes the row.
 */
package com.cyberia.bind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberia.common.ILBaseActivity;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.utils.ResourceUtil;

public class ILBindActivity extends ILBaseActivity implements ILBindContract.View {
    private ILBindContract.Presenter _presenter;
    private TextView _emailStatusTextView;
    private ImageView _emailBindImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by resource name through ResourceUtil, so the names
        // here must match the layout shipped with the app.
        setContentView(ResourceUtil.getLayoutId(this,"activity_sdk_user_bind"));
        watchBackBtn();

        TextView toolbarTxt=findViewById(ResourceUtil.getId(this,"sdk_toolbar_txt"));
        toolbarTxt.setText(ResourceUtil.getStringId(this,"sdk_bind_title"));

        View emailRl=findViewById(ResourceUtil.getId(this,"sdk_bind_email"));
        // _presenter is assigned further down in onCreate, and taps are only dispatched after
        // onCreate returns, so the listener never sees it null.
        emailRl.setOnClickListener(v -> _presenter.bindEmail());

        TextView emailUseTxt=findViewById(ResourceUtil.getId(this,"sdk_bind_email_use"));
        emailUseTxt.setVisibility(View.GONE);

        _emailStatusTextView=findViewById(ResourceUtil.getId(this,"sdk_bind_email_status"));
        _emailBindImageView=findViewById(ResourceUtil.getId(this,"sdk_bind_email_bind"));

        // Each screen builds its own presenter over the shared LocalDataSource instance and
        // attaches this activity as its view before any start call.
        _presenter=new ILBindPresenter(LocalDataSource.getInstance(getApplicationContext()));
        _presenter.attachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running start here rather than in onCreate means that after ILBindEmailActivity
        // finishes, the newly saved email is shown without recreating this screen.
        _presenter.start();
    }

    @Override
    public void onBindEmail(String email) {
        // Hides the bind arrow and shows the address. runOnUiThread makes the update safe if the
        // presenter ever calls from a background thread.
        runOnUiThread(()->{
            _emailBindImageView.setVisibility(View.GONE);
            _emailStatusTextView.setText(email);
        });
    }

    @Override
    public void showBindEmail() {
        Intent intent=new Intent(this,ILBindEmailActivity.class);
        startActivity(intent);
    }
}
