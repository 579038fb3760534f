/*
 * Defines the view and presenter roles for the user-center screen.
 */
package com.cyberia.center;

import com.cyberia.common.BasePresenter;
import com.cyberia.common.BaseView;

public interface ILCenterContract {
    interface View extends BaseView {
        void showUid(String uid);
        void showHistory();
        void showLogin();
    }

    interface Presenter extends BasePresenter<View> {
        void changeUser();
    }
}
