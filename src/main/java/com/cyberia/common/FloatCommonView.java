/*
 * Floating button added on top of an activity's content that can be dragged, snaps to the nearer
 * side edge when released, and reports a short press to the OnClick callback. The constructor
 * inflates the view, finds the content FrameLayout and records the screen width. show and dismiss
 * add or remove the view, guarded by _isShowing. The touch listener keeps the start positions of
 * each gesture in fields that are shared between the DOWN, MOVE and UP cases.
 */
package com.cyberia.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyberia.utils.ResourceUtil;

public class FloatCommonView {
    private View _view;
    private FrameLayout _container;
    private boolean _isShowing;

    private float _originalViewRawX;
    private float _originalViewRawY;
    private float _originalPtRawX;
    private float _originalPtRawY;

    private long _lastTouchDownTime;
    private int _screenWidth;

    private OnClick _click;

    public FloatCommonView(Activity activity, OnClick click) {

        _click = click;

        // Inflated with no parent, so the layout params are set by hand on the next lines.
        _view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "sdk_float_win"), null);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.START | Gravity.TOP;
        // Margins are in pixels: 13 on the left and 56 at the bottom, with the other sides kept.
        fl.setMargins(13, fl.topMargin, fl.rightMargin, 56);
        _view.setLayoutParams(fl);

        try {
            // If the lookup fails, _container stays null and show and dismiss then do nothing.
            _container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }catch (Exception e){
            e.printStackTrace();
        }

        final WindowManager wm = activity.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Read once here, so the snap edges do not follow a later rotation.
        _screenWidth=dm.widthPixels;

        addListener();
    }

    public void show() {
        // The flag keeps the view from being added twice, which would fail because it would
        // already have a parent.
        if(!_isShowing&&_container!=null){
            _isShowing = true;
            _container.addView(_view);
        }
    }

    public void dismiss() {
        if(_isShowing&&_container!=null){
            _isShowing = false;
            _container.removeView(_view);
        }
    }

    private void addListener() {
        _view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("ACTION_DOWN", "down");
                    // Stores the view's position and the finger's raw screen position at
                    // touch-down; MOVE measures from these rather than from the previous event.
                    _originalViewRawX = _view.getX();
                    _originalViewRawY = _view.getY();
                    _originalPtRawX = event.getRawX();
                    _originalPtRawY = event.getRawY();
                    _lastTouchDownTime=System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("ACTION_MOVE", "move");
                    // Raw coordinates are used because they do not change as the view itself moves
                    // under the finger.
                    final float deltaX = event.getRawX() - _originalPtRawX;
                    final float deltaY = event.getRawY() - _originalPtRawY;
                    final float newViewX = _originalViewRawX + deltaX;
                    final float newViewY = _originalViewRawY + deltaY;
                    _view.setX(newViewX);
                    _view.setY(newViewY);
                    break;
                case MotionEvent.ACTION_UP:
                    Log.e("ACTION_UP", "up");
                    // snap to the nearer screen edge
                    int w = _screenWidth / 2;
                    // Compares the centre with half the width. On a 1080 px screen, a view
                    // 100 px wide at x 489 snaps to 0, and at x 490 to 1080 minus its width.
                    if (_view.getX() + _view.getWidth() / 2 < w) {
                        _view.setX(0);
                    } else {
                        _view.setX(_screenWidth - _view.getWidth());
                    }
                    // a short press counts as a click
                    if((System.currentTimeMillis()-_lastTouchDownTime)<150) {
                        Log.e("ACTION_UP", "click");
                        v.performClick();
                    }
                    break;
            }
            // Returning true consumes every event, so the view's own click handling never runs;
            // clicks come only from the performClick call above.
            return true;
        });

        _view.setOnClickListener(v -> {
            Log.e("Click","click");
            // The action for the button is left to the caller that created it.
            _click.click();
        });
    }

    public interface OnClick {
        void click();
    }
}
