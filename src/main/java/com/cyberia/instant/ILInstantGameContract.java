/*
 * Pairs the email-binding view, which shows loading, string-key tips and can close, with a
 * presenter that takes the typed email.
 */
package com.cyberia.instant;

import com.cyberia.common.BasePresenter;
import com.cyberia.common.BaseView;

public interface ILInstantGameContract {
    interface View extends BaseView {
        void showLoading();

        void hideLoading();

        void showTip(String key);

        void closeView();
    }

    interface Presenter extends BasePresenter<View> {
        void doInstantGameLogin(String email);
    }
}
