/*
 * Process-wide singleton that holds the host's ISdkCB callback, a root activity, and a loading
 * dialog and toast helper bound to that activity. setRootActivity must be called before
 * showLoading, hideLoading, showToast or getRootActivity, since all of them use the fields it
 * sets. Work on the dialog and toast is posted to the root activity's UI thread.
 */
package com.cyberia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.cyberia.ISdkCB;
import com.cyberia.utils.ResourceUtil;

import java.lang.ref.WeakReference;

public class Global {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final Global instance=new Global();

    private ISdkCB _sdkCB;
    /**
     * A weak reference lets the root activity be collected. After that, get returns null and the
     * UI helpers below would fail.
     */
    private WeakReference<Activity> _rootActivity;

    private ProgressDialog _progressDialog;

    public static Global getInstance(){
        return instance;
    }

    public ISdkCB getSdkCB() {
        return _sdkCB;
    }

    public void setSdkCB(ISdkCB cb) {
        _sdkCB = cb;
    }

    public void setRootActivity(Activity activity){
        _rootActivity=new WeakReference<>(activity);
        // The dialog is tied to this activity and replaced on each call. It can't be canceled by
        // back or an outside touch, so it stays up until hideLoading is called.
        _progressDialog=new ProgressDialog(activity);
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCanceledOnTouchOutside(false);
    }

    public Activity getRootActivity(){
        return _rootActivity.get();
    }

    public void showLoading(){
        // isShowing is read on the calling thread before posting, so two quick calls can both post
        // a show.
        if(_progressDialog.isShowing())
            return;
        _rootActivity.get().runOnUiThread(() -> _progressDialog.show());
    }

    public void hideLoading(){
        if(!_progressDialog.isShowing())
            return;
        _rootActivity.get().runOnUiThread(() -> _progressDialog.dismiss());
    }

    public void showToast(String key){
        _rootActivity.get().runOnUiThread(() -> {
            try {
                // key is a string resource name resolved through ResourceUtil. Any lookup failure
                // is caught, so a bad key shows no toast.
                Toast toast = Toast.makeText(_rootActivity.get(), _rootActivity.get().getString(ResourceUtil.getStringId(_rootActivity.get(), key)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
