/*
 * Lays its children side by side as full-width pages and lets the user swipe between them.
 * onMeasure gives each child the view's width, onLayout places child i at i times that width, and
 * the page shown is chosen by scrolling the view itself. A drag scrolls directly; on release
 * snapToScreen animates through the Scroller, which computeScroll advances frame by frame.
 * mCurScreen holds the current page, and each snap or setToScreen reports it to the listener.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child is one screen as wide as the view, placed by its margins (Alarm_Popup
 * adds its pages with LinearLayout.LayoutParams); a swipe moves to the neighbouring screen.
 */
public class ScrollView extends ViewGroup {
    /**
     * Fling speed in px per second above which a release moves one page, whatever the scroll
     * position.
     */
    private static final int SNAP_VELOCITY = 600;

    public interface OnScreenChangeListener {
        void onScreenChange(int currentIndex);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private float mLastMotionX;
    private boolean mIsBeingDragged;
    private int mCurScreen;
    private OnScreenChangeListener mOnScreenChangeListener;

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int pageSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children must use MarginLayoutParams or the cast below throws. Each child gets the
            // view's full width less its horizontal margins.
            measureChildWithMargins(child, pageSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        // Height is the tallest child plus its margins and the view's padding, limited by the
        // parent's spec.
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Page i starts at i * width: in a 1080 px view, page 2 starts at 2160 plus padding
            // and margin.
            int left = i * width + getPaddingLeft() + lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // Re-aligns to the current page after a size change, unless an animation is still running.
        if (mScroller.isFinished()) {
            scrollTo(mCurScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // postInvalidate schedules another frame, which calls computeScroll again until the
            // Scroller finishes.
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                // A touch during a running animation is taken at once, so the page can be caught
                // mid-scroll.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                break;
            default:
                // Up and cancel end any drag, which leaves later touches to the children.
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // The scroll follows the finger, clamped between 0 and the last page: with 3 pages
                // 1080 px wide, scrollX stays within 0..2160.
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int scrollX = (int) Math.max(0, Math.min(maxScroll, getScrollX() + mLastMotionX - x));
                mLastMotionX = x;
                scrollTo(scrollX, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                // A positive velocity means the finger moved right, which reveals the previous
                // page.
                float velocityX = mVelocityTracker.getXVelocity();
                if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                    snapToScreen(mCurScreen + 1);
                } else if (getWidth() > 0) {
                    // A slow release goes to the nearest page: scrollX 1700 with width 1080 gives
                    // (1700 + 540) / 1080 = 2.
                    snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mIsBeingDragged = false;
                break;
        }
        return true;
    }

    /** Scrolls smoothly to a screen and makes it the current one. */
    private void snapToScreen(int whichScreen) {
        // Clamped so an out-of-range index never scrolls past the pages; with no children, min
        // gives -1 and max turns it into 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration is 2 ms per pixel, so a 540 px move takes 1080 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        // The listener hears of the new page at once, before the animation ends, even when the
        // page is unchanged.
        setCurScreen(whichScreen);
        invalidate();
    }

    public int getCurScreenNum() {
        return mCurScreen;
    }

    /** Shows a screen at once, without scrolling to it. */
    public void setToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // Before layout the width is 0, so this scrolls to 0; onLayout later moves to the page
        // once the width is known.
        scrollTo(whichScreen * getWidth(), 0);
        setCurScreen(whichScreen);
    }

    private void setCurScreen(int whichScreen) {
        mCurScreen = whichScreen;
        if (mOnScreenChangeListener != null) {
            mOnScreenChangeListener.onScreenChange(whichScreen);
        }
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener) {
        mOnScreenChangeListener = listener;
    }
}
