/*
 * Builds a two-column hour and minute wheel from an inflated layout, using two vertical
 * RecyclerViews, each with its own LinearSnapHelper, driven by HourAdapter and MinuteAdapter.
 * Callers supply colour data through setRanges, which goes to both adapters, and
 * setMinuteCodeList, which goes to the minute adapter only. getColorForTime then resolves one
 * colour per minute from the per-minute codes first and the ranges second. Scrolling the hour
 * column passes the snapped hour to the minute adapter, and scrollToTime does the same directly.
 * The selected values are read back from the child each snap helper currently snaps to, with 0
 * when there is none.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalviria.fuhoviewer.R;

import java.util.ArrayList;
import java.util.List;

public class TimePickerView extends FrameLayout {

    private static final int BUFFER = 1;

    RecyclerView rvH, rvM;
    HourAdapter ha;
    MinuteAdapter ma;

    LinearSnapHelper snapH, snapM;

    /**
     * Replaces the ranges and codes with new empty lists rather than null, then notifies both
     * adapters so the visible rows rebind.
     */
    public void resetColors() {
        ha.setRanges(new ArrayList<>());
        ma.setRanges(new ArrayList<>());
        ma.setMinuteCodeList(new ArrayList<>());

        ha.notifyDataSetChanged();
        ma.notifyDataSetChanged();
    }

    // 通过 时 分 计算状态并返回对应颜色的方法
    public int getColorForTime(int h, int m) {
        // The code list holds one entry per minute of the day, indexed as h * 60 + m, so 13:05
        // reads entry 785. An index past the end, code 0 or an unlisted code falls through to the
        // range check below.
        if(ma.minuteCodeList != null && !ma.minuteCodeList.isEmpty()) {
            int idx = h * 60 + m;
            if(idx < ma.minuteCodeList.size()) {
                int code = ma.minuteCodeList.get(idx);
                switch (code) {
                    case 0: break;
                    case 1: return Color.GREEN; // 녹화
                    case 2: return Color.RED; // 알람
                    case 3: return Color.YELLOW; // 움직임
                    case 4: return Color.BLUE;
                    case 5: return Color.parseColor("#FFA500"); // 오렌지
                }
            }
        }

        // Ranges are tested in list order, so where ranges overlap the earliest one in the list
        // sets the colour.
        if(ha.ranges != null) {
            for (TimeRange tr : ha.ranges) {
                if (tr.inRange(h, m)) {
                    return tr.color;
                }
            }
        }
        return Color.WHITE; // 基础色
    }

    // оценить действительно ли цвет прорисован
    public boolean isColored(int h, int m) {
        // White counts as "not coloured", so a range whose own colour is Color.WHITE also makes
        // this return false.
        return getColorForTime(h, m) != Color.WHITE;
    }

    public TimePickerView(Context c)
    {
        super(c);
        init(c);
    }

    public TimePickerView(Context c, AttributeSet a)
    {
        super(c, a);
        init(c);
    }

    private void init(Context c)
    {
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below can resolve them.
        LayoutInflater.from(c)
                .inflate(R.layout.time_picker_layout, this, true);

        rvH = findViewById(R.id.recyclerHour);
        rvM = findViewById(R.id.recyclerMinute);

        rvH.setLayoutManager(new LinearLayoutManager(c));
        rvM.setLayoutManager(new LinearLayoutManager(c));

        // Each RecyclerView gets its own helper, because a snap helper is attached to a single
        // RecyclerView.
        snapH = new LinearSnapHelper();
        snapM = new LinearSnapHelper();

        snapH.attachToRecyclerView(rvH);
        snapM.attachToRecyclerView(rvM);

        // Адаптер
        ha = new HourAdapter();
        ma = new MinuteAdapter();
        rvH.setAdapter(ha);
        rvM.setAdapter(ma);

        // 스크롤시 시간 갱신해서 색상이 가변되도록
        rvH.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1), so the
                // position is clamped to 0..23 before it reaches the minute adapter.
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                View snap = snapH.findSnapView(lm);
                if (snap != null) {
                    int h = rv.getChildAdapterPosition(snap);
                    if(h < 0) h = 0;
                    if(h > 23) h = 23;
                    ma.setCurrentHour(h);
                }
            }
        });

        // Both columns also get the listener that resets each row's scale, alpha and typeface on
        // every scroll.
        rvH.addOnScrollListener(new ScaleScrollListener(rvH));
        rvM.addOnScrollListener(new ScaleScrollListener(rvM));
    }

    /**
     * The same list object is handed to both adapters.
     */
    public void setRanges(List<TimeRange> list)
    {
        ha.setRanges(list);
        ma.setRanges(list);
    }

    public void setMinuteCodeList(List<Integer> list)
    {
        ma.setMinuteCodeList(list);
    }

    /**
     * The scrolls are posted to each view's message queue so they run after any pending layout.
     * The minute adapter is told the hour at once, before the scroll has happened.
     */
    public void scrollToTime(int hour, int minute) {
        // current position
        rvH.post(() -> rvH.scrollToPosition(hour));
        rvM.post(() -> rvM.scrollToPosition(minute));
        ma.setCurrentHour(hour);
    }

    // dp to pixel
    private int dpToPx(int dp) {
        // Truncates toward zero, so 10 dp at density 1.5 gives 15 px, and 3 dp at 1.5 gives 4 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public int getSelectedHour()
    {
        LinearLayoutManager lm = (LinearLayoutManager) rvH.getLayoutManager();
        View snap = snapH.findSnapView(lm);
        // With no snap view, for example before the first layout, the hour is reported as 0.
        if (snap != null) {
            // clamp 0-23
            int pos = rvH.getChildAdapterPosition(snap);
            return Math.max(0, Math.min(23, pos));
        }
        return 0;
    }

    public int getSelectedMinute()
    {
        LinearLayoutManager lm = (LinearLayoutManager) rvM.getLayoutManager();
        View snap = snapM.findSnapView(lm);
        // Same as the hour column: there is no snap view before layout, and the position is
        // clamped to 0..59.
        if (snap != null) {
            // clamp 0-59
            int pos = rvM.getChildAdapterPosition(snap);
            return Math.max(0, Math.min(59, pos));
        }
        return 0;
    }

    public String getSelectedTime()
    {
        // Zero-pads both fields, so hour 7 and minute 5 give "07:05".
        return String.format("%02d:%02d", getSelectedHour(), getSelectedMinute());
    }

    // Scale effect Scroll Listener
    public static class ScaleScrollListener extends RecyclerView.OnScrollListener {
        RecyclerView rv;
        public ScaleScrollListener(RecyclerView rv) { this.rv = rv; }

        @Override
        public void onScrolled(@NonNull RecyclerView rl, int dx, int dy) {
            int center = rv.getHeight()/2;
            for(int i=0; i<rv.getChildCount(); i++) {
                View v = rv.getChildAt(i);
                TextView tv = v.findViewById(R.id.txtTime);

                // scale
                v.setScaleX(1f);
                v.setScaleY(1f);

                tv.setTypeface(null, Typeface.BOLD);
                tv.setAlpha(1f);
            }
        }
    }
}
