/*
 * Feeds a RecyclerView with rows that each show a colour block and a text label. setItems replaces
 * the whole list and asks for a full redraw. Each row is inflated from one layout, and VH finds
 * its two views once; onBindViewHolder paints the block's background with the item's colour and
 * sets the label text.
 */
package com.jalviria.fuhoviewer.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviria.fuhoviewer.R;

import java.util.ArrayList;
import java.util.List;

public class EventColorListAdapter extends RecyclerView.Adapter<EventColorListAdapter.VH> {

    public static class Item {
        public int color;
        public String label;
        public Item(int color, String label){ this.color=color; this.label=label; }
    }

    /**
     * setItems keeps the caller's list itself rather than a copy, so later changes to that list
     * appear only after another notify call, and it must not be null because getItemCount calls
     * size().
     */
    List<Item> items = new ArrayList<>();

    public void setItems(List<Item> data) {
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.evevt_item_layout, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Item item = items.get(position);
        holder.colorBlock.setBackgroundColor(item.color);
        holder.txtLabel.setText(item.label);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the colour block and label once per inflated row so binding does not search the
     * view tree again.
     */
    static class VH extends RecyclerView.ViewHolder {
        View colorBlock;
        TextView txtLabel;
        public VH(View itemView) {
            super(itemView);
            colorBlock = itemView.findViewById(R.id.colorBlock);
            txtLabel = itemView.findViewById(R.id.txtLabel);
        }
    }
}
