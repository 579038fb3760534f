/*
 * Binds an email address to the locally stored current account by sending that account's token and
 * the email to RemoteDataSource.doBind, then records the email locally on success. start does
 * nothing, and attachView must precede doInstantGameLogin because the callbacks use _view.
 */
package com.cyberia.instant;

import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.data.remote.RemoteDataSourceCallback;

public class ILInstantGamePresenter implements ILInstantGameContract.Presenter {
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    private ILInstantGameContract.View _view;

    ILInstantGamePresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource) {
        _localDataSource = localDataSource;
        _remoteDataSource = remoteDataSource;
    }

    @Override
    public void start() {

    }

    @Override
    public void attachView(ILInstantGameContract.View view) {
        _view = view;
    }

    @Override
    public void doInstantGameLogin(String email) {
        Account curAccount = _localDataSource.getCurAccount();
        // With no current account the call returns silently: no loading indicator, no tip and no
        // request.
        if (curAccount == null) {
            return;
        }
        _view.showLoading();
        
        _remoteDataSource.doBind(curAccount.getToken(), email, new RemoteDataSourceCallback.IBindCB() {
            @Override
            public void onSuccess() {
                _view.hideLoading();
                // The email is written onto the account object read before the request, so local
                // data changes only after the server accepts the bind; on failure the screen stays
                // open with the sdk_bind_fail tip.
                curAccount.setEmail(email);
                _localDataSource.saveAccount(curAccount, true);
                _view.closeView();
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_bind_fail");
            }
        });
    }
}
