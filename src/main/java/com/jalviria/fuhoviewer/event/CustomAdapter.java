/*
 * Feeds a GridView with one tile per event, where each event is a map of strings read through
 * EventUtil. getView fills the text fields, showing "--" for empty values, and shows the event's
 * stored picture or the no_video placeholder. updateVisibleGridItem stores a picture for a
 * position and, when that tile is on screen, sets it on the tile directly without refreshing the
 * grid. clearBitmaps drops all stored pictures.
 */
package com.jalviria.fuhoviewer.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviria.fuhoviewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomAdapter extends BaseAdapter {
    String sIp = "";
    String sPort = "";

    String acc = "";
    String pwd = "";
    private ArrayList<HashMap<String, String>> events;
    private Context context;
    /** Each event's picture, by the event, kept while the search key changes what is shown. */
    private final Map<HashMap<String, String>, Bitmap> bitmaps;

    public CustomAdapter(Context context, String sIp, String sPort, String acc, String pwd) {
        this.context = context;
        events = new ArrayList<HashMap<String, String>>();
        this.sIp = sIp;
        this.sPort = sPort;

        this.acc = acc;
        this.pwd = pwd;

        bitmaps = new HashMap<>();
    }

    /**
     * The caller's list is kept, not copied, so later changes to it change what getCount and
     * getView see.
     */
    public void setEvents(ArrayList<HashMap<String, String>> events) {
        this.events = events;
    }

    /** A new list shows none of the last list's pictures. */
    public void clearBitmaps() {
        bitmaps.clear();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf finds the first equal map, so when two events have identical entries both get
        // the lower index as their id.
        return events.indexOf(getItem(position));
    }

    public static class ViewGolder{

        public TextView tv_name;            // event type
        public TextView tv_eTime;          //time
        public TextView tv_event;          //event info
        public TextView tv_eMsg;            //ch Num
        public TextView tv_location;       //location
        public ImageView iv_image;         //image
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater lin =LayoutInflater.from(context);
        ViewGolder golder;
        // A recycled view carries its holder in its tag, so the findViewById lookups run only once
        // per inflated view.
        if(view == null){
            view= lin.inflate(R.layout.evidence_ltem, parent, false);
            golder =new ViewGolder();
            golder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            golder.tv_eTime = (TextView) view.findViewById(R.id.tv_eTime);
            golder.tv_event = (TextView) view.findViewById(R.id.tv_event);
            golder.tv_eMsg = (TextView) view.findViewById(R.id.tv_eMsg);
            golder.tv_location = (TextView) view.findViewById(R.id.tv_location);
            golder.iv_image =(ImageView)view.findViewById(R.id.iv_image);
            view.setTag(golder);
        }else{
            golder = (ViewGolder) view.getTag();
        }

        HashMap<String, String> item = null;
        item = events.get(position);

        String EventName = EventUtil.getEventType(context, item, "EVENT_ID");
        String EventTime = EventUtil.getValue(item, "DATE_TIME");
        // The channel label always carries the info_ch prefix, so it is never empty and never
        // shows "--"; a channel of "3" shows as that prefix followed by 3.
        String EventCH = String.format("%s%s", context.getString(R.string.info_ch), EventUtil.getValue(item, "EVENT_CH"));
        String EventMsg = EventUtil.getValue(item, "EVENT_INFO");

        setValue(golder.tv_name, EventName);
        setValue(golder.tv_eTime, EventTime);
        setValue(golder.tv_event, EventMsg);
        setValue(golder.tv_eMsg,  EventCH);
        Bitmap bitmap = bitmaps.get(item);
        // The placeholder has to be set when no picture is stored, or a recycled tile would keep
        // the previous event's picture.
        if (bitmap != null) {
            golder.iv_image.setImageBitmap(bitmap);
        } else {
            golder.iv_image.setImageResource(R.drawable.no_video);
        }
        return view;
    }

    private void setValue(TextView textView, String Value) {
        // Value must not be null; the EventUtil getters used above return "" rather than null.
        textView.setText(Value.equals("")?"--":Value);
    }

    public void updateVisibleGridItem(GridView gridView, int position, Bitmap bitmap) {
        if (position < 0 || position >= events.size()) {
            return;
        }

        // the old picture is left to the garbage collector, as a tile may still show it
        bitmaps.put(events.get(position), bitmap);

        // 计算可见范围
        int firstVisible = gridView.getFirstVisiblePosition();
        int lastVisible = gridView.getLastVisiblePosition();

        if (position < firstVisible || position > lastVisible) {
            return;
        }

        // 获取对应的子View
        View child = gridView.getChildAt(position - firstVisible);
        if (child != null) {
            ImageView iv_image = (ImageView) child.findViewById(R.id.iv_image);

            if (iv_image != null) {
                iv_image.setImageBitmap(bitmap);
            }
        }
    }
}
