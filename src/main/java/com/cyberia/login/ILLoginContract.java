package com.cyberia.login;

import com.cyberia.common.BasePresenter;
import com.cyberia.common.BaseView;

/**
 * Contract for logging in to another account by email, email registration or Facebook.
 */
public interface ILLoginContract {
    interface View extends BaseView {
        void showLoading();

        void hideLoading();

        void showTip(String key);

        void finishAllActivity();
    }

    interface Presenter extends BasePresenter<View> {
        void doEmailLogin(String email, String password);

        void doEmailRegist(String email, String password);

        void doFbLogin(String userId, String userName, String deviceId);
    }
}
