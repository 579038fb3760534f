/*
 * Base for the SDK's screens: it makes each window fullscreen without a title, gives each activity
 * its own non-cancelable loading dialog and a toast helper, and wires the toolbar back button. A
 * static list shared by all instances records every live activity from onCreate to onDestroy, so
 * finishAllActivity can close them all.
 */
package com.cyberia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyberia.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ILBaseActivity extends Activity {
    /**
     * Static, so it holds every ILBaseActivity currently created, whatever its subclass.
     */
    private static List<Activity> _activities=new ArrayList<>();

    private ProgressDialog _progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before content is set. Subclasses call setContentView
        // after super.onCreate, which keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        addActivity(this);

        _progressDialog=new ProgressDialog(this);
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        removeActivity(this);
    }

    public void showLoading(){
        if(_progressDialog.isShowing())
            return;
        runOnUiThread(() -> _progressDialog.show());
    }

    public void hideLoading(){
        if(!_progressDialog.isShowing())
            return;
        // As with showLoading, the isShowing check happens before the post, on the caller's
        // thread.
        runOnUiThread(() -> _progressDialog.dismiss());
    }

    public void showTip(String key){
        runOnUiThread(() -> {
            try {
                // key is a resource name and is passed to makeText as a string id. A missing name
                // is caught and no toast appears.
                Toast.makeText(ILBaseActivity.this,ResourceUtil.getStringId(ILBaseActivity.this,key), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    protected void watchBackBtn(){
        ImageView imageView=findViewById(ResourceUtil.getId(this,"sdk_toolbar_back"));
        // Needs the layout to contain "sdk_toolbar_back", so call it only after setContentView.
        imageView.setOnClickListener(v -> finish());
    }

    public void addActivity(Activity activity) {
        _activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        _activities.remove(activity);
    }

    public void finishAllActivity() {
        // Iterates over a copy, so removals made by onDestroy during the loop cannot disturb it.
        // Activities that are already finishing are skipped.
        for (Activity activity : new ArrayList<>(_activities))
            if (!activity.isFinishing())
                activity.finish();
    }
}
