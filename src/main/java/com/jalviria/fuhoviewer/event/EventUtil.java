/*
 * Static helpers shared by the event screens. They turn event ids into localized labels, read map
 * values with the text "null" treated as empty, and copy event lists. They also work out time
 * values: today's bounds in epoch seconds, a window around an event time, and the current zone
 * offset. All but deepCopyList and getTimeZoneOffsetString catch their own exceptions and return a
 * default ("", "0" or -1) instead of throwing.
 */
package com.jalviria.fuhoviewer.event;

import android.content.Context;

import com.jalviria.fuhoviewer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class EventUtil {

    /**
     * Values for Message.what; GetDeviceEventList_Thread sends HANDLER_TYPE_GET_EVENT_LIST with
     * its list.
     */
    public static final int HANDLER_TYPE_ERROR = 0;
    public static final int HANDLER_TYPE_GET_EVENT_LIST = 1;

    public static String EVENT_TYPE_LPID = "LPID";  //車牌
    public static String EVENT_TYPE_FRID = "FRID";  //人臉
    public static String EVENT_TYPE_MotionDetect = "MotionDetect";  //移動偵測
    public static String EVENT_TYPE_HCNT = "HCNT";  //人流统计

    /**
     * Gives "" for a null or empty map, a missing key, the text "NULL", or an id outside the four
     * known types.
     */
    public static String getEventType(Context context, HashMap<String, String> item, String KEY) {
        String eventType = "";

        try {
            int size = 0;
            if(item!=null){
                size = item.size();
            }
            if (size > 0) {
                String EVENT_ID = item.get(KEY);
                if(EVENT_ID !=null && !EVENT_ID.equals("NULL") && !EVENT_ID.equals("")){
                    if (EVENT_ID.equals(EVENT_TYPE_LPID)) {
                        eventType = context.getString(R.string.license_plate_reco);

                    } else if (EVENT_ID.equals(EVENT_TYPE_FRID)) {
                        eventType = context.getString(R.string.face_recognition);

                    } else if(EVENT_ID.equals(EVENT_TYPE_MotionDetect)) {
                        eventType = context.getString(R.string.event_type_motion);

                    } else if(EVENT_ID.equals(EVENT_TYPE_HCNT)) {
                        eventType = context.getString(R.string.event_type_pc);
                    }
                }
            }
        } catch (Exception e) {
        }
        return eventType;
    }

    /**
     * Same mapping as the map overload, for an id already taken out of its map.
     */
    public static String getEventType(Context context, String EVENT_ID) {
        String eventType = "";

        try {
            if(EVENT_ID !=null && !EVENT_ID.equals("NULL") && !EVENT_ID.equals("")){
                if (EVENT_ID.equals(EVENT_TYPE_LPID)) {
                    eventType = context.getString(R.string.license_plate_reco);

                } else if (EVENT_ID.equals(EVENT_TYPE_FRID)) {
                    eventType = context.getString(R.string.face_recognition);

                } else if(EVENT_ID.equals(EVENT_TYPE_MotionDetect)) {
                    eventType = context.getString(R.string.event_type_motion);

                } else if(EVENT_ID.equals(EVENT_TYPE_HCNT)) {
                    eventType = context.getString(R.string.event_type_pc);
                }
            }
        } catch (Exception e) {
        }
        return eventType;
    }

    public static String getValue(HashMap<String, String> item, String KEY) {
        String value = "";

        try {
            // A null item throws inside the try and yields ""; a stored literal "null" also
            // becomes "", so the result is never null.
            if (item.get(KEY) != null) {
                value = item.get(KEY);

                if(value.equals("null")){
                    value = "";
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    // start and end of today in epoch seconds
    public static String[] getTodayTS(){

        Calendar c = Calendar.getInstance();
        String[] date = new String[]{"0","0"};
        try
        {
            // Clearing every field below the day in the default time zone gives local midnight; ts
            // is then whole epoch seconds.
            c.set(Calendar.HOUR_OF_DAY, 0);//hour of day
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long ts = c.getTimeInMillis()/1000;
            date[0] = String.valueOf(ts);//StartTimeS

            // Adds 86399 seconds, the last second of the day: a start of 1000000 gives an end of
            // 1086399.
            ts = ts + 23*3600 +59*60+ 59;

            date[1] = String.valueOf(ts);// EndTimeS
        }
        catch (Exception e)
        {

        }
        return date;
    }

    public static long dateToLon(String dateStr) {
        try {

            // Turns the "+"-joined form made by getSE_TS and changeToDataTime back into a space so
            // the pattern matches; the result is milliseconds, or -1 if parsing fails.
            dateStr = dateStr.replace("+", " ");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.parse(dateStr).getTime();
        }
        catch (Exception e) {
        }

        return -1;
    }

    public static ArrayList<HashMap<String, String>> deepCopyList (ArrayList<HashMap<String, String>> oldList) {
        ArrayList<HashMap<String, String>> newList= new ArrayList<>();
        // Each map is copied, so adding or removing entries in the copy leaves oldList untouched;
        // oldList must not be null, as nothing here catches that.
        for (HashMap<String, String> item : oldList) {
            HashMap<String, String> map = new HashMap<>(item);
            newList.add(map);
        }
        return newList;
    }

    // start = EventDateTime - iPStartTime sec, end = EventDateTime + iPEndTime sec
    //return SE_TS[]
    public static String[] getSE_TS(String EventDateTime, int iPStartTime, int iPEndTime) {

        String[] SE_TS = {"", ""};
        try {
            //transfer to time-in millis
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            // EventDateTime must use slashes and a space, as in the pattern above; on a parse
            // failure both ends stay "".
            long timeInMillis = df.parse(EventDateTime).getTime();

            //transfer to yyyy-mm-dd+HH:MM:SS
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.getDefault());

            //add EStartTime
            String EndTime = df2.format(new Date(timeInMillis + iPEndTime * 1000));

            //subtract StartTime;
            String StartTime = df2.format(new Date(timeInMillis - iPStartTime * 1000));

            // With iPStartTime 10 and iPEndTime 20, the window runs from 10 seconds before the
            // event to 20 seconds after, both written with "+" between date and time so the values
            // hold no space.
            SE_TS[0] = StartTime;
            SE_TS[1] = EndTime;
        } catch (Exception e) {
        }

        return SE_TS;
    }

    // start = EventDateTime - iPStartTime sec, object time, end = EventDateTime + iPEndTime sec
    public static String[] changeToDataTime(String EventDateTime, int iPStartTime, int iPEndTime) {

        String[] ret = {"", "", ""};
        try {
            //transfer to time-in millis
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            long timeInMillis = df.parse(EventDateTime).getTime();

            //transfer to yyyy-mm-dd+HH:MM:SS
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.getDefault());

            //add EStartTime
            String EndTime = df2.format(new Date(timeInMillis + iPEndTime * 1000));

            //subtract StartTime;
            String StartTime = df2.format(new Date(timeInMillis - iPStartTime * 1000));

            //object time;
            String ObjectTime = df2.format(new Date(timeInMillis));

            // Order is start, event time, end; all three stay "" if EventDateTime does not parse.
            ret[0] = StartTime;
            ret[1] = ObjectTime;
            ret[2] = EndTime;
        } catch (Exception e) {
        }

        return ret;
    }

    public static String getTimeZoneOffsetString() {
        TimeZone tz = TimeZone.getDefault(); // 默认时区

        // getOffset at the current instant includes any daylight saving in effect now, in
        // milliseconds.
        long currentTimeMillis = tz.getOffset(Calendar.getInstance().getTimeInMillis());

        // Hours truncate toward zero and the sign is printed separately: -12600000 ms gives hours
        // -3 and minutes 30, so "-03:30"; 20700000 ms gives "+05:45".
        int hours = (int) (currentTimeMillis / (1000 * 60 * 60));
        int minutes = Math.abs((int) ((currentTimeMillis / (1000 * 60)) % 60));

        if (currentTimeMillis >= 0) {
            return String.format("+%02d:%02d", Math.abs(hours), minutes);
        } else {
            return String.format("-%02d:%02d", Math.abs(hours), minutes);
        }
    }
}
