/*
 * Handles touches on a SurfaceView or ImageView placed inside vertical and horizontal scroll
 * views, and needs the activity to be a DeviceControlActivity, which it casts to throughout. A
 * two-finger pinch resizes the view's RelativeLayout params in 5% steps, keeping the size between
 * the activity's view-layout size and three times that size. Each step also scrolls both
 * containers by a fraction of the pinch midpoint. A one-finger horizontal swipe longer than a
 * quarter of the screen width stops the video and slides left or right, but only when
 * isChangeWindow allows it. The fields carry gesture state between events: down sets the sizes and
 * start X, second pointer down sets the pinch baseline, move sets the zoom or move flags, and up
 * clears them.
 */
package com.jalviria.fuhoviewer.util;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalviria.fuhoviewer.DeviceControlActivity;

public class ViewZoom implements View.OnTouchListener {

    boolean isMonitor = false;

    Activity mActivity;

    ImageView imageView = null;

    SurfaceView surfaceView = null;

    private android.widget.ScrollView scView;

    private HorizontalScrollView hScrollView;

    private float lastDistance = -1;// 存放最后两点之间的直线距离

    /**
     * Finger distance computed on each two-finger move and compared with lastDistance.
     */
    private float currentDistance;

    /**
     * Midpoint of the two fingers in the touched view's coordinates, captured when the second
     * finger goes down and used to size the container scroll steps.
     */
    PointF mid = new PointF();

    /**
     * Finger spacing at second pointer down; its only use is deciding whether mid is refreshed.
     */
    float oldDist = 1f;

    /**
     * Set while a pinch is being handled so the swipe check on ACTION_UP is skipped.
     */
    boolean isZoom = false;

    /**
     * Refreshed on every ACTION_DOWN, because a size read in the constructor is 0 if the view has
     * not been laid out yet.
     */
    int view_Height = 0;

    int view_Width = 0;

    boolean isImageView = false;

    /**
     * Raw screen X positions at the first finger down and at the last finger up, compared to
     * detect a swipe.
     */
    float downX = -1, upX = -1;

    /**
     * Set by any move that is not handled as a pinch; a swipe counts only when this is true.
     */
    boolean move = false;

    /**
     * Handles a SurfaceView; the ImageView field stays null, and isImageView = false routes every
     * branch to surfaceView.
     */
    public ViewZoom(Activity activity, SurfaceView surfaceView, android.widget.ScrollView scView, HorizontalScrollView hScrollView) {

        this.mActivity = activity;

        this.surfaceView = surfaceView;

        this.scView = scView;

        this.hScrollView = hScrollView;

        view_Height = surfaceView.getHeight();

        view_Width = surfaceView.getWidth();

        this.isImageView = false;

        isMonitor = false;

    }

    /**
     * Handles an ImageView; the SurfaceView field stays null, and isImageView = true routes every
     * branch to imageView.
     */
    public ViewZoom(Activity activity, ImageView imageView, android.widget.ScrollView scView, HorizontalScrollView hScrollView) {

        this.mActivity = activity;

        this.imageView = imageView;

        this.scView = scView;

        this.hScrollView = hScrollView;

        view_Height = imageView.getHeight();

        view_Width = imageView.getWidth();

        this.isImageView = true;

        isMonitor = false;
    }

    /**
     * Pinch zoom runs only while the activity's channel type is below this value; at or above it,
     * two-finger moves count as plain moves.
     */
    final int IIMAGETYPE_41 = 65;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Masking removes the pointer index, so a second finger going down matches
        // ACTION_POINTER_DOWN whichever index it has.
        int m = event.getAction() & MotionEvent.ACTION_MASK;

        switch (m) {

            case MotionEvent.ACTION_DOWN://第一个手指按下

                if (isImageView) {

                    view_Height = imageView.getHeight();

                    view_Width = imageView.getWidth();

                } else {

                    view_Height = surfaceView.getHeight();

                    view_Width = surfaceView.getWidth();

                }

                // Only when the view is exactly at the layout size does a single finger stop the
                // parent from intercepting. When the view is zoomed, the scroll views stay free to
                // take the drag and pan.
                if (((DeviceControlActivity) mActivity).getViewLayoutHeight() == view_Height &&

                        ((DeviceControlActivity) mActivity).getViewLayoutWidth() == view_Width) {

                    if (event.getPointerCount() == 1) {

                        v.getParent().requestDisallowInterceptTouchEvent(true);

                    }

                }

                downX = event.getRawX();

                break;

            case MotionEvent.ACTION_POINTER_DOWN://当屏幕上已经有一个点被按住，此时再按下其他点

                // The baseline is reset to -1 so the first two-finger move records a fresh
                // distance. If the fingers are 10 px apart or less, mid keeps its previous value.
                oldDist = spacing(event);

                lastDistance = -1;

                if (oldDist > 10f) {

                    midPoint(mid, event);

                }

                break;

            case MotionEvent.ACTION_MOVE:

                // 单双四十一不缩放
                if (event.getPointerCount() >= 2 && ((DeviceControlActivity) mActivity).getiChannelType() < IIMAGETYPE_41) {

                    isZoom = true;

                    ViewParent parent = v.getParent();

                    //让父类ScrollView停止拦截子类View的触摸事件,使ScrollView不再滑动。
                    parent.requestDisallowInterceptTouchEvent(true);

                    float eventX0 = event.getX(0);
                    float eventY0 = event.getY(0);
                    float eventX1 = event.getX(1);
                    float eventY1 = event.getY(1);

                    // Euclidean distance between the first two pointers.
                    currentDistance = (float) Math.sqrt(((eventX0 - eventX1) * (eventX0 - eventX1))
                            + ((eventY0 - eventY1) * (event.getY(0) - event.getY(1))));

                    // Each pinch starts from -1 and only records a baseline. The distance is
                    // stored only after a resize step, so a slow pinch builds up until it passes
                    // 10 px.
                    if (lastDistance < 0) {

                        lastDistance = currentDistance;

                    } else if (currentDistance - lastDistance > 10) {// 若当前距离-最后距离>0，表示两点间的直线距离变大

                        if (isImageView) {

                            Log.i("ACTION_POINTER_DOWN", "x= " + mid.x + "\n y=" + mid.y);

                            //取控件当前的布局参数
                            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

                            // Grows by 5% in each dimension, truncated: 1000x600 becomes 1050x630.
                            linearParams.width = (int) (imageView.getWidth() * 1.05);

                            linearParams.height = (int) (imageView.getHeight() * 1.05);

                            // Caps the size at three times the layout size. With a 1000x600
                            // layout, a step past 3000 wide or 1800 high keeps the current size.
                            if (((DeviceControlActivity) mActivity).getViewLayoutHeight() * 3 < linearParams.height ||

                                    ((DeviceControlActivity) mActivity).getViewLayoutWidth() * 3 < linearParams.width) {

                                linearParams.width = imageView.getWidth();

                                linearParams.height = imageView.getHeight();

                                imageView.setLayoutParams(linearParams);

                            } else {

                                imageView.setLayoutParams(linearParams);

                                // Scrolls toward the pinch centre by 8% of its coordinates: a mid
                                // of (500, 300) scrolls 24 px down and 40 px right.
                                scView.scrollBy(0, (int) (mid.y * 0.08));

                                hScrollView.scrollBy((int) (mid.x * 0.08), 0);

                            }

                        } else {

                            //取控件当前的布局参数

                            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();

                            linearParams.width = (int) (surfaceView.getWidth() * 1.05);

                            linearParams.height = (int) (surfaceView.getHeight() * 1.05);

                            if (((DeviceControlActivity) mActivity).getViewLayoutHeight() * 3 < linearParams.height ||

                                    ((DeviceControlActivity) mActivity).getViewLayoutWidth() * 3 < linearParams.width) {

                                linearParams.width = surfaceView.getWidth();

                                linearParams.height = surfaceView.getHeight();

                                surfaceView.setLayoutParams(linearParams);

                            } else {

                                surfaceView.setLayoutParams(linearParams);

                                scView.scrollBy(0, (int) (mid.y * 0.08));

                                hScrollView.scrollBy((int) (mid.x * 0.08), 0);

                            }

                        }

                        // The baseline moves only after a resize step, so each further step needs
                        // another 10 px change.
                        lastDistance = currentDistance;// 记录当前距离

                    } else if (lastDistance - currentDistance > 10) {// 若当前距离-最后距离<0，表示两点间的直线距离变小

                        if (isImageView) {

                            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

                            // Shrinks by 5%: 1040x624 becomes 988x592.
                            linearParams.width = (int) (imageView.getWidth() * 0.95);

                            linearParams.height = (int) (imageView.getHeight() * 0.95);

                            // If either new dimension reaches the layout size or goes below it,
                            // both snap to exactly the layout size. In the 988x592 example with a
                            // 1000x600 layout, the view returns to 1000x600 and no scroll is
                            // applied.
                            if (((DeviceControlActivity) mActivity).getViewLayoutHeight() >= linearParams.height ||

                                    ((DeviceControlActivity) mActivity).getViewLayoutWidth() >= linearParams.width) {

                                linearParams.width = ((DeviceControlActivity) mActivity).getViewLayoutWidth();

                                linearParams.height = ((DeviceControlActivity) mActivity).getViewLayoutHeight();

                                imageView.setLayoutParams(linearParams);

                            } else {

                                imageView.setLayoutParams(linearParams);

                                // Mirrors the zoom-in scroll, moving back by the same 8% of the
                                // midpoint.
                                scView.scrollBy(0, -(int) (mid.y * 0.08));

                                hScrollView.scrollBy(-(int) (mid.x * 0.08), 0);

                            }

                        } else {

                            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();

                            linearParams.width = (int) (surfaceView.getWidth() * 0.95);

                            linearParams.height = (int) (surfaceView.getHeight() * 0.95);

                            if (((DeviceControlActivity) mActivity).getViewLayoutHeight() >= linearParams.height ||

                                    ((DeviceControlActivity) mActivity).getViewLayoutWidth() >= linearParams.width) {

                                linearParams.width = ((DeviceControlActivity) mActivity).getViewLayoutWidth();

                                linearParams.height = ((DeviceControlActivity) mActivity).getViewLayoutHeight();

                                surfaceView.setLayoutParams(linearParams);

                            } else {

                                surfaceView.setLayoutParams(linearParams);

                                scView.scrollBy(0, -(int) (mid.y * 0.08));

                                hScrollView.scrollBy(-(int) (mid.x * 0.08), 0);

                            }

                        }

                        lastDistance = currentDistance;//记录当前距离

                    }

                } else {

                    move = true;

                }

                break;

            case MotionEvent.ACTION_UP://最后一个手指放开

                // A swipe needs a non-pinch move and a travel of at least a quarter of the screen
                // width. On a 1080 px screen that is 270 px, so down at 100 and up at 400 slides
                // right. The activity also has to report isChangeWindow, and then stopVideo(true)
                // and setlideToLR(true) run before the slide.
                upX = event.getRawX();

                if (!isZoom) {

                    if (move && upX >= downX + ((DeviceControlActivity) mActivity).getScreenWidth() / 4 && ((DeviceControlActivity) mActivity).isChangeWindow()) {

                        ((DeviceControlActivity) mActivity).stopVideo(true);

                        ((DeviceControlActivity) mActivity).setlideToLR(true);

                        ((DeviceControlActivity) mActivity).slideToRight();

                    } else if (move && upX <= downX - ((DeviceControlActivity) mActivity).getScreenWidth() / 4 && ((DeviceControlActivity) mActivity).isChangeWindow()) {

                        ((DeviceControlActivity) mActivity).stopVideo(true);

                        ((DeviceControlActivity) mActivity).setlideToLR(true);

                        ((DeviceControlActivity) mActivity).slideToLeft();

                    }

                }

                // Clears the gesture flags and lets the parent intercept again, so the next
                // gesture starts fresh.
                move = false;

                isZoom = false;

                v.getParent().requestDisallowInterceptTouchEvent(false);

                break;

            default:

                break;

        }

        // The event is never consumed here, so the view's own touch handling still runs.
        return false;

    }

    // 触碰两点间距离

    private float spacing(MotionEvent event) {

        // Straight-line distance between pointers 0 and 1.
        float x = event.getX(0) - event.getX(1);

        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);

    }

    // 取手势中心点

    private void midPoint(PointF point, MotionEvent event) {

        // Averages pointers 0 and 1 into the PointF passed in, reusing it instead of allocating a
        // new one.
        float x = event.getX(0) + event.getX(1);

        float y = event.getY(0) + event.getY(1);

        point.set(x / 2, y / 2);

    }

}
