/*
 * Validates an email address, sends it with the current account's token to the remote bind call,
 * and on success stores it on the local account and closes the view. The view is driven only
 * through loading, tip and close calls. attachView must run before doBindEmail, since every branch
 * uses _view.
 */
package com.cyberia.bind;

import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.data.remote.RemoteDataSourceCallback;
import com.cyberia.utils.Utility;

public class ILBindEmailPresenter implements ILBindEmailContract.Presenter {
    private ILBindEmailContract.View _view;
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;

    ILBindEmailPresenter(LocalDataSource localDataSource,RemoteDataSource remoteDataSource){
        _localDataSource=localDataSource;
        _remoteDataSource=remoteDataSource;
    }

    @Override
    public void attachView(ILBindEmailContract.View view) {
        _view=view;
    }

    @Override
    public void doBindEmail(String email) {
        // An empty string and a string that fails Utility.checkEmailFormat both produce the same
        // "not an email" tip.
        if(!email.isEmpty()&&Utility.checkEmailFormat(email)){
            Account account=_localDataSource.getCurAccount();
            // With no current account, nothing is sent and no tip or loading is shown.
            if(account!=null){
                _view.showLoading();
                // The account token identifies whose email the server binds; the callback reports
                // only success or failure.
                _remoteDataSource.doBind(account.getToken(), email, new RemoteDataSourceCallback.IBindCB() {
                    @Override
                    public void onSuccess() {
                        _view.hideLoading();

                        // The email is saved on the account whose token was sent, not on the one
                        // current when the reply arrives.
                        account.setEmail(email);
                        _localDataSource.saveAccount(account,true);

                        _view.closeView();
                    }

                    @Override
                    public void onFailure() {
                        _view.hideLoading();
                        // The loading dialog is hidden before the tip, so the user is not left
                        // behind a non-cancelable spinner.
                        _view.showTip("sdk_bind_fail");
                    }
                });
            }
        }else{
            _view.showTip("sdk_bind_email_not_email");
        }
    }

    /**
     * Nothing needs loading before the user submits.
     */
    @Override
    public void start() {

    }
}
