/*
 * Defines the view and presenter roles for the bound-email screen: the presenter decides, and the
 * view only shows the email or opens the binding screen.
 */
package com.cyberia.bind;

import com.cyberia.common.BasePresenter;
import com.cyberia.common.BaseView;

public interface ILBindContract {
    interface View extends BaseView {
        /**
         * Called only with a non-empty email.
         */
        void onBindEmail(String email);
        void showBindEmail();
    }

    interface Presenter extends BasePresenter<View> {
        void bindEmail();
    }
}
