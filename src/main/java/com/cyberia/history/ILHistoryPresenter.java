/*
 * Drives the account history screen: start hands every locally saved account to the view,
 * openLogin only asks the view to navigate, and doTokenLogin exchanges a stored token for a fresh
 * session through RemoteDataSource.doRefreshToken. attachView must run before any other call,
 * because every method uses _view.
 */
package com.cyberia.history;

import com.cyberia.common.Global;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.data.remote.RemoteDataSourceCallback;

public class ILHistoryPresenter implements ILHistoryContract.Presenter {
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    private ILHistoryContract.View _view;

    ILHistoryPresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource) {
        _localDataSource = localDataSource;
        _remoteDataSource = remoteDataSource;
    }

    @Override
    public void attachView(ILHistoryContract.View view) {
        _view = view;
    }

    @Override
    public void start() {
        _view.onLoad(_localDataSource.getAllAccounts());
    }

    @Override
    public void openLogin() {
        _view.showLogin();
    }

    @Override
    public void doTokenLogin(String token) {
        // Loading is shown before the request and hidden first in both callbacks, so each outcome
        // clears it.
        _view.showLoading();

        _remoteDataSource.doRefreshToken(token, new RemoteDataSourceCallback.ILoginCB() {
            @Override
            public void onSuccess(Account account) {
                _view.hideLoading();
                // The refreshed account is saved before the screens close and before the host's
                // onChangeUser callback receives its id, channel type and token.
                _localDataSource.saveAccount(account, true);
                _view.finishAllActivity();
                Global.getInstance().showToast("sdk_login_result_1");
                Global.getInstance().getSdkCB().onChangeUser(account.getId(), account.getChannelType(), 
                            account.getToken());
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_login_result_3");
            }
        });
    }
}
