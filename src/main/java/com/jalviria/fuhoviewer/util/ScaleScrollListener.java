/*
 * While a RecyclerView scrolls, fades each visible row's txtTime by how far the row's center is
 * from the list's vertical center. A row at the center is fully opaque, and a row half the list
 * height away or farther stays at 0.5. The bold style is reset on every pass.
 */
package com.jalviria.fuhoviewer.util;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviria.fuhoviewer.R;

public class ScaleScrollListener extends RecyclerView.OnScrollListener {

    RecyclerView recyclerView;
    int visibleCount = 5;

    public ScaleScrollListener( RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        super.onScrolled(rv, dx, dy);
        // Uses the stored recyclerView rather than rv, so the instance passed to the constructor
        // sets the geometry.
        int centerY = recyclerView.getHeight() / 2;

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float childCenterY = (child.getTop() + child.getBottom()) / 2f;

            // Every child must contain R.id.txtTime, or the calls below throw on null.
            TextView txtTime = child.findViewById(R.id.txtTime);
            // Example: height 1000 gives centerY 500. A child centered at 200 gives 300/1000 =
            // 0.3, so alpha is 0.7. Any distance of 500 or more is capped at 0.5, giving alpha
            // 0.5.
            float ratio = 1f - Math.min(Math.abs(centerY - childCenterY) / recyclerView.getHeight(), 0.5f);

            txtTime.setAlpha(ratio); // 離中心越近越亮
            txtTime.setTypeface(null, Typeface.NORMAL); // 不加粗
        }
    }
}
