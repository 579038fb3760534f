/*
 * Feeds the user-center screen from LocalDataSource: it shows the current account id and chooses
 * where "change user" leads from how many accounts are stored.
 */
package com.cyberia.center;

import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;

public class ILCenterPresenter implements ILCenterContract.Presenter {
    private ILCenterContract.View _view;
    private LocalDataSource _dataSource;

    ILCenterPresenter(LocalDataSource dataSource) {
        _dataSource = dataSource;
    }

    @Override
    public void attachView(ILCenterContract.View view) {
        _view = view;
    }

    @Override
    public void start() {
        Account account = _dataSource.getCurAccount();
        if (account != null)
            _view.showUid(account.getId());
        else
            _view.showUid(" ");
    }

    @Override
    public void changeUser() {
        int size = _dataSource.getAllAccounts().size();
        // Two or more stored accounts open the history list to pick from. Zero or one goes
        // straight to login, since there is nothing else to switch to.
        if (size > 1)
            _view.showHistory();
        else
            _view.showLogin();
    }
}
