package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ScrollView extends ViewGroup {
    public interface OnScreenChangeListener {
        void onScreenChange(int currentIndex);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public int getCurScreenNum() {
        return 0;
    }

    public void setToScreen(int whichScreen) {
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener) {
    }
}
