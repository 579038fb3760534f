/*
 * Defines the view and presenter roles for entering and submitting an email to bind.
 */
package com.cyberia.bind;

import com.cyberia.common.BasePresenter;
import com.cyberia.common.BaseView;

public interface ILBindEmailContract {
    interface View extends BaseView {
        void closeView();
        void showLoading();
        void hideLoading();
        /**
         * key is a string resource name that the view resolves to text, for example
         * "sdk_bind_fail".
         */
        void showTip(String key);
    }

    interface Presenter extends BasePresenter<View> {
        void doBindEmail(String email);
    }
}
