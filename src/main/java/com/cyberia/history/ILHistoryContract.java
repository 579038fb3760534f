/*
 * Pairs the account history view, which shows lists, loading state and tips given as
 * string-resource keys, with a presenter that handles switching to login and logging in with a
 * stored token.
 */
package com.cyberia.history;

import com.cyberia.common.BasePresenter;
import com.cyberia.common.BaseView;
import com.cyberia.data.Account;

import java.util.List;

public interface ILHistoryContract {
    interface View extends BaseView {
        void onLoad(List<Account> list);

        void showLogin();

        void showLoading();

        void hideLoading();

        void showTip(String key);

        void finishAllActivity();
    }

    interface Presenter extends BasePresenter<View> {
        void openLogin();

        void doTokenLogin(String token);
    }
}
