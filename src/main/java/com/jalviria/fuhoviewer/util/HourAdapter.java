/*
 * Shows the 24 hours of a day as rows labelled "00" to "23", coloring an hour green when a
 * TimeRange covers it. setRanges swaps in a new list and redraws every row. Each bind checks the
 * hour against all ranges, and the row count is fixed at 24 whatever the ranges hold.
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

public class HourAdapter extends RecyclerView.Adapter<HourAdapter.VH> {
    List<TimeRange> ranges = new ArrayList<>();
    private static final int BUFFER = 1;
    public void setRanges(List<TimeRange> ranges) {
        // The list is stored as given, not copied, so later changes by the caller show up only on
        // the next bind.
        this.ranges = ranges;
        notifyDataSetChanged();
    }
    @NonNull
    @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_time, p, false);
        return new VH(v);
    }
    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        h.txt.setText(String.format("%02d", pos));
        int color = Color.WHITE;
        if (ranges != null) {
            for (TimeRange tr : ranges) {
                // An hour is green if any range's inRange holds for the hour with 0 or with 59;
                // the first match ends the search.
                if (tr.inRange(pos, 0) || tr.inRange(pos, 59)) { color = Color.GREEN; break; }
            }
            // Color is set only when ranges is not null; with null, a recycled row keeps whatever
            // color it last had.
            h.txt.setTextColor(color);
        }
    }
    @Override public int getItemCount() { return 24; }
    static class VH extends RecyclerView.ViewHolder {
        TextView txt;
        VH(@NonNull View v) { super(v); txt = v.findViewById(R.id.txtTime); }
    }
}
