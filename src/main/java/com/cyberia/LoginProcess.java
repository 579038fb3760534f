/*
 * Logs the player in, either reusing an account saved in LocalDataSource or, when none is saved,
 * creating a guest account on the server from the device id and saving it. On both paths the host
 * gets onLoginSuccess with the account id, channel type and token, and a floating view is shown
 * that opens ILCenterActivity. Global must already hold the root activity and callback set by
 * ILSdk.init.
 */
package com.cyberia;

import android.content.Intent;

import com.cyberia.center.ILCenterActivity;
import com.cyberia.common.Config;
import com.cyberia.common.Constant;
import com.cyberia.common.FloatCommonView;
import com.cyberia.common.Global;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.data.remote.RemoteDataSourceCallback;
import com.cyberia.utils.Utility;

class LoginProcess {
    /**
     * Created on the first successful login and kept, so later logins do not add a second floating
     * view.
     */
    private FloatCommonView _floatWin;

    void doLogin() {
        LocalDataSource localDataSource = LocalDataSource.getInstance(Global.getInstance().getRootActivity().getApplicationContext());
        RemoteDataSource remoteDataSource = RemoteDataSource.getInstance(new Config(Global.getInstance().getRootActivity()));

        Account account = localDataSource.getCurAccount();
        if (account == null) {
            Global.getInstance().showLoading();

            // The device id fills three of the guest login arguments, with Constant.GUEST as the
            // login type.
            String id = Utility.getDeviceId(Global.getInstance().getRootActivity());

            remoteDataSource.doThirdPartyLogin(id, id, Constant.GUEST, id, new RemoteDataSourceCallback.ILoginCB() {
                @Override
                public void onSuccess(Account acc) {
                    Global.getInstance().hideLoading();
                    // Saved before the host is notified; a later doLogin that finds a current
                    // account skips the server call.
                    localDataSource.saveAccount(acc, true);

                    Global.getInstance().showToast("sdk_login_result_1");
                    Global.getInstance().getRootActivity().runOnUiThread(() -> showFloatWindow());

                    // The callback is called without a null check, so ILSdk.init must have
                    // received a non-null one.
                    Global.getInstance().getSdkCB().onLoginSuccess(acc.getId(), acc.getChannelType(), acc.getToken());
                }

                @Override
                public void onFailure() {
                    Global.getInstance().hideLoading();

                    Global.getInstance().showToast("sdk_login_result_3");
                    Global.getInstance().getSdkCB().onLoginFailure();
                }
            });
        } else {
            Global.getInstance().showToast("sdk_login_result_1");
            Global.getInstance().getRootActivity().runOnUiThread(() -> showFloatWindow());
            // The saved account is reported without contacting the server, so its stored token
            // goes to the host unchanged.
            Global.getInstance().getSdkCB().onLoginSuccess(account.getId(), account.getChannelType(), account.getToken());
        }
    }

    private void showFloatWindow() {
        // Runs on the UI thread; this check means repeated logins show only one floating view.
        if (_floatWin != null) {
            return;
        }

        // Tapping the view opens ILCenterActivity, with the start posted to the UI thread.
        _floatWin = new FloatCommonView(Global.getInstance().getRootActivity(), () -> {
            Global.getInstance().getRootActivity().runOnUiThread(() -> {
                Intent intent = new Intent(Global.getInstance().getRootActivity(), ILCenterActivity.class);
                Global.getInstance().getRootActivity().startActivity(intent);
            });
        });
        _floatWin.show();
    }
}
