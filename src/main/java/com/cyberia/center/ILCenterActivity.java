/*
 * User-center screen that shows the current account id and offers binding and switching users. The
 * activity builds ILCenterPresenter on LocalDataSource, and start fills the id label. A
 * change-user tap goes through the presenter, which picks either the history list or the login
 * screen, while the bind row opens ILBindActivity directly.
 */
package com.cyberia.center;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberia.bind.ILBindActivity;
import com.cyberia.common.ILBaseActivity;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.history.ILHistoryActivity;
import com.cyberia.login.ILLoginActivity;
import com.cyberia.utils.ResourceUtil;

public class ILCenterActivity extends ILBaseActivity implements ILCenterContract.View {
    private ILCenterContract.Presenter _presenter;

    private TextView _uidTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_center"));

        // Must follow setContentView, because it looks up the toolbar back button in the inflated
        // layout.
        watchBackBtn();

        TextView toolbarTxt=findViewById(ResourceUtil.getId(this,"sdk_toolbar_txt"));
        toolbarTxt.setText(ResourceUtil.getStringId(this,"sdk_center_title"));

        _uidTextView=findViewById(ResourceUtil.getId(this,"sdk_center_uid_txt"));

        View bindRl=findViewById(ResourceUtil.getId(this,"sdk_center_bind"));
        // Binding needs no decision, so this tap skips the presenter.
        bindRl.setOnClickListener(v -> showBind());

        View changeUserBtn=findViewById(ResourceUtil.getId(this,"sdk_center_changeuser"));
        changeUserBtn.setOnClickListener(v -> _presenter.changeUser());

        _presenter=new ILCenterPresenter(LocalDataSource.getInstance(getApplicationContext()));
        _presenter.attachView(this);
        // start runs only once, from onCreate, so the uid is not refreshed when returning to this
        // screen.
        _presenter.start();
    }

    @Override
    public void showUid(String uid) {
        // The id is inserted into the "sdk_center_uid" format string as its argument.
        _uidTextView.setText(getString(ResourceUtil.getStringId(this,"sdk_center_uid"),uid));
    }

    private void showBind(){
        Intent intent =new Intent(this,ILBindActivity.class);
        startActivity(intent);
    }

    @Override
    public void showHistory() {
        Intent intent =new Intent(this,ILHistoryActivity.class);
        startActivity(intent);
    }

    @Override
    public void showLogin() {
        Intent intent =new Intent(this, ILLoginActivity.class);
        startActivity(intent);
    }
}
