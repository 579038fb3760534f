/*
 * Listener types for the results of RemoteDataSource requests. Each one is invoked on an OkHttp
 * worker thread.
 */
package com.cyberia.data.remote;

import com.cyberia.data.Account;

public interface RemoteDataSourceCallback {
    /**
     * onSuccess receives the Account built from a login, register or refresh reply.
     */
    interface ILoginCB {
        void onSuccess(Account account);
        void onFailure();
    }

    interface IBindCB {
        void onSuccess();
        void onFailure();
    }

    interface IOpenThirdCB {
        void onOpen(boolean isOpen);
    }

    interface IPostToGoogleCB {
        void onSuccess(String sku, String order);
        void onFail();
    }

    interface IGetMycardUrlCB {
        void onSuccess(String sku, String order, String url);
        void onFail();
    }

    interface IGetUrlCB {
        /**
         * An empty url means the request failed.
         */
        void onGetUrl(String url);
    }
}
