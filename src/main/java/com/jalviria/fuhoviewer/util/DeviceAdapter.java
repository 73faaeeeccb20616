/*
 * Lists device names in a RecyclerView as single-line rows created in code, with one row
 * highlighted as selected. It works like ChannelAdapter, keeping selectedIndex in step across
 * construction, setSelectedIndex and each row's click. Unlike ChannelAdapter, it offers no way to
 * replace the list after construction.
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

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private List<String> devices;
    /**
     * -1 matches no row, so nothing is highlighted until a selection is made.
     */
    private int selectedIndex = -1;
    private OnItemSelectedListener listener;

    /**
     * recentDeviceIndex is used only for a non-empty list and is not range-checked; an
     * out-of-range value just highlights nothing.
     */
    public DeviceAdapter(int recentDeviceIndex, List<String> devices, OnItemSelectedListener listener) {
        this.devices = devices;
        this.listener = listener;
        if(devices != null && devices.size() > 0){
            this.selectedIndex = recentDeviceIndex;
        }
    }

    /**
     * Rebinds every row so the old highlight is cleared and the new one drawn; no listener call is
     * made.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex(){
        return selectedIndex;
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
        String device = devices.get(position);
        TextView textView = (TextView) holder.itemView;
        textView.setText(device);
        // Every row's background is set on each bind because recycled views keep the colour of
        // their previous row.
        textView.setBackgroundColor(position == selectedIndex ? 0xFFEDEDED : Color.WHITE);

        // Stores the tapped position before notifying, so the rebind paints the new highlight. It
        // then passes the position and name to the listener if one was given.
        holder.itemView.setOnClickListener(v -> {
            selectedIndex = position;

            notifyDataSetChanged();

            if (listener != null) {
                listener.onDeviceSelected(position, device);
            }
        });
    }

    @Override
    public int getItemCount() {
        // devices must be non-null here; the constructor accepts null, but size() would then
        // throw.
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemSelectedListener {
        void onDeviceSelected(int position, String device);
    }
}
