/*
 * Shows 60 minute labels, 00 to 59, for the hour in currentHour and colours each label by
 * recording type. For each minute, minuteCodeList is read first at index hour*60+minute. Only when
 * that yields no non-zero code does the adapter fall back to the first TimeRange whose inRange
 * accepts the hour and minute. Each setter replaces its piece of state and redraws all rows.
 */
package com.jalviria.fuhoviewer.util;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalviria.fuhoviewer.R;

import java.util.ArrayList;
import java.util.List;

public class MinuteAdapter extends RecyclerView.Adapter<MinuteAdapter.VH> {
    private static final int BUFFER = 1;
    /**
     * Expected range 0–23; it is not checked, and an hour of 24 would index 1440 and up, which
     * falls back to ranges when the list is shorter.
     */
    int currentHour = 0;//0，23
    List<TimeRange> ranges = new ArrayList<>();
    List<Integer> minuteCodeList = new ArrayList<>();

    // 设置当前小时
    public void setCurrentHour(int hour) {
        this.currentHour = hour;
        notifyDataSetChanged(); // 刷新分钟列表
    }

    // 方法1：直接设置 ranges 数据
    public void setRanges(List<TimeRange> ranges) {
        // The list passed in is stored and used directly, and notifyDataSetChanged rebinds all 60
        // rows with it.
        this.ranges = ranges;
        notifyDataSetChanged(); // 刷新列表
    }

    // 方法2：直接设置 minuteCodeList 数据
    public void setMinuteCodeList(List<Integer> minuteCodeList) {
        this.minuteCodeList = minuteCodeList;
        notifyDataSetChanged(); // 刷新列表
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_time, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.txt.setText(String.format("%02d", position));
        int color = Color.WHITE;
        boolean isHit = false; // 是否命中 minuteCodeList拿到的值

        // 是否有录像信息
        if (null != minuteCodeList && !minuteCodeList.isEmpty()) {

            // 1. 计算当前分钟在列表中的总索引
            // 公式：当前小时 * 60 + 当前分钟位置
            int absoluteIndex = currentHour * 60 + position;

            // 2. 检查索引是否越界，保护不数组越界
            if (absoluteIndex < minuteCodeList.size()) {
                // Example: hour 2, row 5 reads index 2*60+5 = 125; an index past the list's end
                // skips codes and leaves the minute to the ranges.
                int getCode = minuteCodeList.get(absoluteIndex); //类型数值

                // A non-zero code outside 1–5 still counts as a hit but keeps the text white, so
                // the ranges are not consulted.
                if (0 != getCode) {
                    isHit = true;
                    // 类型:0没有、1定时、2移动、3报警、4启动、 5临时
                    switch (getCode) {
                        case 1://定时
                            color = Color.GREEN;
                            break;
                        case 2://移动
                            color = Color.RED;
                            break;
                        case 3://报警
                            color = Color.YELLOW;
                            break;
                        case 4://启动
                            color = Color.BLUE;
                            break;
                        case 5://临时
                            color = Color.parseColor("#FFA500");
                            break;
                    }
                }
            }
        }

        // 没拿到则通过ranges判断
        if (isHit == false && null != ranges) {
            // The first matching range wins; minutes with code 0 or with no list entry reach this
            // loop.
            for (TimeRange r : ranges) {
                if (r.inRange(currentHour, position)) {
                    color = r.color;
                    break;
                }
            }
        }
        // The colour is set on every bind, so a recycled holder never keeps the previous minute's
        // colour.
        holder.txt.setTextColor(color);
    }

    @Override public int getItemCount() {
        // Always 60 rows, whatever the hour or data.
        return 60;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView txt;
        VH(@NonNull View itemView) {
            super(itemView);
            txt = itemView.findViewById(R.id.txtTime);
        }
    }
}
