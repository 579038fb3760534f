/*
 * Base activity that runs Facebook login and turns its result into two hooks, onFbLoginSuccess and
 * onFbLoginFail, for subclasses to override. onCreate registers this activity with LoginManager
 * through a CallbackManager, and onActivityResult forwards results to it. doFbLogin starts the
 * flow, which ends in one of onSuccess, onCancel or onError.
 */
package com.cyberia.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class ILThirdPartyActivity extends ILBaseActivity implements FacebookCallback<LoginResult> {
    private CallbackManager _fbCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _fbCallbackManager=CallbackManager.Factory.create();
        // The callback is registered per activity instance, with this as the FacebookCallback.
        LoginManager.getInstance().registerCallback(_fbCallbackManager, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook SDK never delivers the login result to the
        // callbacks below.
        _fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Uses the current global token rather than the one in loginResult. A missing or expired
        // token is treated as failure, and the name is empty when no profile is loaded yet.
        AccessToken accessToken=AccessToken.getCurrentAccessToken();
        if(accessToken!=null&&!accessToken.isExpired())
            onFbLoginSuccess(accessToken.getUserId(),Profile.getCurrentProfile()==null?"":Profile.getCurrentProfile().getName());
        else
            onFbLoginFail();
    }

    @Override
    public void onCancel() {
        onFbLoginFail();
    }

    @Override
    public void onError(FacebookException error) {
        Log.d("Unicorn",error.getMessage());
        onFbLoginFail();
    }

    public void doFbLogin(){
        // Logging out an existing session first makes every call run a fresh login.
        if(AccessToken.getCurrentAccessToken()!=null)
            LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * Does nothing by default; subclasses override it to use the Facebook user id and name.
     */
    public void onFbLoginSuccess(String userId,String userName){}

    public void onFbLoginFail(){}
}
