/*
 * Shows a list of channel strings in a RecyclerView as single-line rows built in code, and
 * highlights one selected row. selectedIndex is shared by the constructor, the setters, binding
 * and each row's click handler. A tap stores the row position, rebinds every row so the highlight
 * moves, then reports the position and text to the listener.
 */
package com.jalviria.fuhoviewer.util;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    private List<String> channels;
    /**
     * -1 matches no position, so no row is highlighted.
     */
    private int selectedIndex = -1;
    private OnItemSelectedListener listener;

    /**
     * The starting index is applied only when the list is non-empty and is not range-checked; an
     * index at or past the end just highlights nothing.
     */
    public ChannelAdapter(int recentDeviceIndex, List<String> channels, OnItemSelectedListener listener) {
        this.channels = channels;
        this.listener = listener;
        if(channels != null && channels.size() > 0){
            this.selectedIndex = recentDeviceIndex;
        }
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex(){
        return selectedIndex;
    }

    /**
     * Resets the selection to the first row; with an empty list, index 0 matches no row.
     */
    public void updateChannels(List<String> channels) {
        this.channels = channels;
        this.selectedIndex = 0;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());

        // define padding via setpadding
        textView.setPadding(5, 17, 5, 17);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewHolder(textView);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String channel = channels.get(position);
        TextView textView = (TextView) holder.itemView;
        textView.setText(channel);
        // Opaque light grey marks the selected row. Every other row is set back to white because
        // recycled views keep their old background.
        textView.setBackgroundColor(position == selectedIndex ? 0xFFEDEDED : Color.WHITE);

        // The lambda captures the bind-time position. This stays accurate because every change
        // calls notifyDataSetChanged, which rebinds all rows.
        holder.itemView.setOnClickListener(v -> {
            selectedIndex = position;

            notifyDataSetChanged();

            if (listener != null) {
                listener.onChannelSelected(position, channel);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null by now; the constructor accepts null, but this call would then
        // throw.
        return channels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemSelectedListener {
        void onChannelSelected(int position, String channel);
    }
}
