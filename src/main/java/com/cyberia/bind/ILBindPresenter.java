/*
 * Reads the current account from LocalDataSource to decide what the bound-email screen shows and
 * whether tapping the email row opens the binding screen.
 */
package com.cyberia.bind;

import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;

public class ILBindPresenter implements ILBindContract.Presenter {
    private ILBindContract.View _view;
    private LocalDataSource _dataSource;

    ILBindPresenter(LocalDataSource dataSource) {
        _dataSource=dataSource;
    }

    @Override
    public void attachView(ILBindContract.View view) {
        _view=view;
    }

    @Override
    public void start() {
        Account account=_dataSource.getCurAccount();
        if(account!=null){
            // An empty email means none is bound, so the row keeps its default look. getEmail is
            // expected never to be null here.
            if(!account.getEmail().isEmpty())
                _view.onBindEmail(account.getEmail());
        }
    }

    @Override
    public void bindEmail() {
        Account account=_dataSource.getCurAccount();
        if(account!=null){
            // Opens the binding screen only while no email is bound; once one is set, tapping the
            // row does nothing.
            if(account.getEmail().isEmpty())
                _view.showBindEmail();
        }
    }
}
