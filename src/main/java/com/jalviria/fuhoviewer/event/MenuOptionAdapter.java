/*
 * Binds a list of option strings to checkbox rows, showing each option through
 * EventUtil.getEventType and tracking checked rows as a set of positions. The set is the one the
 * caller handed in and is changed in place, so row clicks are visible to anyone holding that
 * reference. getSelectEvent maps those positions back to their option strings.
 */
package com.jalviria.fuhoviewer.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalviria.fuhoviewer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MenuOptionAdapter extends BaseAdapter {
    private Context context;
    private List<String> options;
    /**
     * Holds indexes into options, not the strings themselves, and is shared with the caller rather
     * than copied.
     */
    private Set<Integer> selectedPositions;
    /**
     * Caches the two child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView textView;
        CheckBox checkBox;
    }
    public MenuOptionAdapter(Context context, List<String> options, Set<Integer> selectedPositions) {
        this.context = context;
        this.options = options;
        this.selectedPositions = selectedPositions;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_checkbox, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.textView);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.textView.setText(EventUtil.getEventType(context, options.get(position).toString()));
        // The checkbox state and text color are set on every bind, in both branches, so a recycled
        // row never keeps the previous position's look.
        holder.checkBox.setChecked(selectedPositions.contains(position));
        if(selectedPositions.contains(position)) {
            holder.textView.setTextColor(context.getResources().getColor(R.color.btn_select_bg));
        }
        else {
            holder.textView.setTextColor(context.getResources().getColor(R.color.search_title));
        }
        // Listeners are reattached on each bind so a recycled row toggles its current position,
        // not the one it was first built for.
        convertView.setOnClickListener(v -> toggleSelection(position));
        holder.checkBox.setOnClickListener(v -> toggleSelection(position));

        return convertView;
    }

    /**
     * Flips membership, then calls notifyDataSetChanged so getView redraws the checkbox and color;
     * position is boxed to Integer, so remove drops that element.
     */
    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectEvent() {
        ArrayList<String> array = new ArrayList<String>();
        try {
            // The result order follows the set's iteration order, not list order; a position
            // outside options throws inside the try, leaving only the strings gathered before it.
            for(Integer item: selectedPositions) {
                array.add(options.get(item));
            }
        }catch (Exception e){}
        return array;
    }
}
