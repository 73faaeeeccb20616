/*
 * Makes an image button fire a long-click callback after a chosen delay while it is held, and
 * swaps its image between pressed and released drawables. The touch listener posts a runnable on
 * the given handler at touch-down. It removes the runnable on release, on cancel, or on a move of
 * more than 50 pixels from the down point.
 */
package com.jalviria.fuhoviewer.util;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.jalviria.fuhoviewer.R;

public class LongClickUtils {

    private static final String TAG = "LongClickUtils";

    /**
     * set View long click listener
     *
     * @param v             view
     * @param delayMills    long click delay time
     */
    public static void setLongClick(final Activity mActivity, final Handler mHandler, final View v, final long delayMills, final View.OnLongClickListener longClickListener) {
        v.setOnTouchListener(new View.OnTouchListener() {

            private int TOUCH_MAX = 50;
            private int mLastMotionX;
            private int mLastMotionY;

            private Runnable r = new Runnable() {
                public void run() {
                    if (longClickListener != null) {
                        longClickListener.onLongClick(v);
                    }

                }
            };

            public boolean onTouch(View view, MotionEvent event) {
                int curPosX = (int) event.getX();
                int curPosY = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("TAG_T06","Side DOWN_DOWN");
                        // Removing any pending run first keeps at most one long click queued per
                        // press.
                        mHandler.removeCallbacks(r);
                        mLastMotionX = curPosX;
                        mLastMotionY = curPosY;
                        mHandler.postDelayed(r, delayMills);
                        ((ImageButton) v).setImageResource(R.drawable.control_side_down);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHandler.removeCallbacks(r);
                        ((ImageButton) v).setImageResource(R.drawable.control_side_up);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = Math.abs(mLastMotionX - curPosX);
                        int deltaY = Math.abs(mLastMotionY - curPosY);
                        // E.g. a down at (100, 100) then a move to (160, 110) gives deltaX 60,
                        // which is over 50, so the long click is cancelled for the rest of this
                        // press.
                        if (deltaX > TOUCH_MAX || deltaY > TOUCH_MAX) {
                            mHandler.removeCallbacks(r);
                            ((ImageButton) v).setImageResource(R.drawable.control_side_up);
                        }
                        break;

                }
                // Returning true consumes every event, so the view's own click and long-click
                // handling does not run; the return value of onLongClick is ignored.
                return true;
            }

        });
    }


}
