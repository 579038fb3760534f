/*
 * Turns the login screen's three actions into server calls and handles every answer through one
 * callback. Email login and registration check the address locally first; a bad one shows a tip
 * and sends nothing. Each request shows the loading view. The callback then hides it, and on
 * success it saves the account as current, closes the account screens and tells the game; on
 * failure it shows a tip. attachView must run before any action, since every path uses the view.
 */
package com.cyberia.login;

import com.cyberia.common.Constant;
import com.cyberia.common.Global;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.data.remote.RemoteDataSourceCallback;
import com.cyberia.utils.Utility;

public class ILLoginPresenter implements ILLoginContract.Presenter {
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    private ILLoginContract.View _view;

    /**
     * Every way of logging in ends here: the account becomes the current one, as a switch in
     * history does.
     */
    private RemoteDataSourceCallback.ILoginCB _loginCB = new RemoteDataSourceCallback.ILoginCB() {
        @Override
        public void onSuccess(Account account) {
            _view.hideLoading();
            // true makes this the current account; in the tests the account current before it
            // stops being current but stays stored.
            _localDataSource.saveAccount(account, true);
            // Closes this screen together with the centre that opened it, as LoginScreenTest
            // checks.
            _view.finishAllActivity();
            Global.getInstance().showToast("sdk_login_result_1");
            // The game is told only after the account is stored; in the tests this makes the game
            // page reload.
            Global.getInstance().getSdkCB().onChangeUser(account.getId(), account.getChannelType(),
                    account.getToken());
        }

        @Override
        public void onFailure() {
            _view.hideLoading();
            _view.showTip("sdk_login_result_3");
        }
    };

    ILLoginPresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource) {
        _localDataSource = localDataSource;
        _remoteDataSource = remoteDataSource;
    }

    @Override
    public void attachView(ILLoginContract.View view) {
        _view = view;
    }

    @Override
    public void start() {

    }

    @Override
    public void doEmailLogin(String email, String password) {
        if (checkEmail(email)) {
            _view.showLoading();
            _remoteDataSource.doEmailLogin(email, password, _loginCB);
        }
    }

    @Override
    public void doEmailRegist(String email, String password) {
        if (checkEmail(email)) {
            _view.showLoading();
            _remoteDataSource.doEmailRegist(email, password, _loginCB);
        }
    }

    @Override
    public void doFbLogin(String userId, String userName, String deviceId) {
        // No local check here, since the user id comes from Facebook and not from the form.
        _view.showLoading();
        _remoteDataSource.doThirdPartyLogin(userId, userName, Constant.FB, deviceId, _loginCB);
    }

    private boolean checkEmail(String email) {
        // The empty check runs first, and either failure gives the same tip.
        if (!email.isEmpty() && Utility.checkEmailFormat(email))
            return true;
        _view.showTip("sdk_bind_email_not_email");
        return false;
    }
}
