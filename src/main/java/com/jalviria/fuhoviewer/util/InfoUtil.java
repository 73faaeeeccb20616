/*
 * Keeps the settings of the current live view as strings in one private SharedPreferences file
 * named by LIVE_INFO: the selected device's name, type, address, ports, account, channel, split
 * layout and CMS selection. setLiveInfo writes the whole set from a map, and the single-key
 * setters change one entry each. getLiveInfo reads the set back with defaults, and cleanLiveInfo
 * wipes the file when the stored device name matches. Every method opens the file afresh, so
 * nothing is cached in this class.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class InfoUtil {
    private static final String TAG = "TAG_InfoUtil";

    /**
     * Name of the preferences file; every other constant here is a key inside it and also a key of
     * the maps passed in and returned.
     */
    public static final String LIVE_INFO = "LIVE_INFO";  //Live info
    public static final String LIVE_DEVICE_NAME = "LIVE_DEVICE_NAME";
    public static final String LIVE_DEVICE_TYPE = "LIVE_DEVICE_TYPE";
    public static final String LIVE_DEVICE_ADDRESS = "LIVE_DEVICE_ADDRESS";
    public static final String LIVE_DEVICE_PORT = "LIVE_DEVICE_PORT";
    public static final String LIVE_DEVICE_ACC = "LIVE_DEVICE_ACC";
    public static final String LIVE_DEVICE_PWD = "LIVE_DEVICE_PWD";
    public static final String LIVE_DEVICE_CH = "LIVE_DEVICE_CH";
    public static final String LIVE_DEVICE_HTTP_PORT = "LIVE_DEVICE_HTTP_PORT";
    public static final String LIVE_SPLIT_SCREEN = "LIVE_SPLIT_SCREEN";
    public static final String LIVE_SPLIT_PAGE = "LIVE_SPLIT_PAGE";

    public static final String LIVE_CMS_DEVICE_NAME = "LIVE_CMS_DEVICE_NAME";
    public static final String LIVE_CMS_DEVICE_INDEX = "LIVE_CMS_DEVICE_INDEX";

    /**
     * Copies the twelve known keys from the map into the file and ignores any other map entries. A
     * key absent from the map yields null, and putString with null removes that key, so
     * getLiveInfo later returns its default. A null map throws inside the try and gives false,
     * while a null context throws before the try and is not caught.
     */
    public static boolean setLiveInfo(Context mContext, HashMap<String, String> mSetData){
        SharedPreferences msettings = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
        try{
            SharedPreferences.Editor Mapkey = msettings.edit();
            Mapkey.putString(LIVE_DEVICE_NAME, mSetData.get(LIVE_DEVICE_NAME));
            Mapkey.putString(LIVE_DEVICE_TYPE, mSetData.get(LIVE_DEVICE_TYPE));
            Mapkey.putString(LIVE_DEVICE_ADDRESS, mSetData.get(LIVE_DEVICE_ADDRESS));
            Mapkey.putString(LIVE_DEVICE_PORT, mSetData.get(LIVE_DEVICE_PORT));
            Mapkey.putString(LIVE_DEVICE_ACC, mSetData.get(LIVE_DEVICE_ACC));
            Mapkey.putString(LIVE_DEVICE_PWD, mSetData.get(LIVE_DEVICE_PWD));
            Mapkey.putString(LIVE_DEVICE_CH, mSetData.get(LIVE_DEVICE_CH));
            Mapkey.putString(LIVE_DEVICE_HTTP_PORT, mSetData.get(LIVE_DEVICE_HTTP_PORT));
            Mapkey.putString(LIVE_SPLIT_SCREEN, mSetData.get(LIVE_SPLIT_SCREEN));
            Mapkey.putString(LIVE_SPLIT_PAGE, mSetData.get(LIVE_SPLIT_PAGE));

            Mapkey.putString(LIVE_CMS_DEVICE_NAME, mSetData.get(LIVE_CMS_DEVICE_NAME));
            Mapkey.putString(LIVE_CMS_DEVICE_INDEX, mSetData.get(LIVE_CMS_DEVICE_INDEX));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a true result does not mean the data has reached storage.
            Mapkey.apply();
        }catch(Exception e){
            Log.d(TAG,"setLiveInfo err");
            return false;
        }
        return true;
    }

    /**
     * Changes only the split-screen key and leaves every other stored value as it is; the three
     * setters below work the same way for their own key.
     */
    public static boolean setLIVE_SPLIT_SCREEN(Context mContext, String SPLIT_SCREEN){
        SharedPreferences msettings = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
        try{
            SharedPreferences.Editor Mapkey = msettings.edit();
            Mapkey.putString(LIVE_SPLIT_SCREEN, SPLIT_SCREEN);
            Mapkey.apply();
        }catch(Exception e){
            Log.d(TAG,"setLIVE_SPLIT_SCREEN err");
            return false;
        }
        return true;
    }

    public static boolean setLIVE_SPLIT_PAGE(Context mContext, String SPLIT_PAGE){
        SharedPreferences msettings = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
        try{
            SharedPreferences.Editor Mapkey = msettings.edit();
            Mapkey.putString(LIVE_SPLIT_PAGE, SPLIT_PAGE);
            Mapkey.apply();
        }catch(Exception e){
            Log.d(TAG,"setLIVE_SPLIT_PAGE err");
            return false;
        }
        return true;
    }

    public static boolean setLIVE_CMS_DEVICE_NAME(Context mContext, String CMS_DEVICE_NAME){
        SharedPreferences msettings = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
        try{
            SharedPreferences.Editor Mapkey = msettings.edit();
            Mapkey.putString(LIVE_CMS_DEVICE_NAME, CMS_DEVICE_NAME);
            Mapkey.apply();
        }catch(Exception e){
            Log.d(TAG,"setLIVE_CMS_DEVICE_NAME err");
            return false;
        }
        return true;
    }

    public static boolean setLIVE_CMS_DEVICE_INDEX(Context mContext, String CMS_DEVICE_INDEX){
        SharedPreferences msettings = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
        try{
            SharedPreferences.Editor Mapkey = msettings.edit();
            Mapkey.putString(LIVE_CMS_DEVICE_INDEX, CMS_DEVICE_INDEX);
            Mapkey.apply();
        }catch(Exception e){
            Log.d(TAG,"setLIVE_CMS_DEVICE_INDEX err");
            return false;
        }
        return true;
    }

    /**
     * Returns a map with all twelve keys. Unset entries read as empty strings, except split screen
     * "401", split page "0" and CMS index "0". If reading fails partway, the entries added so far
     * are returned with no sign of the error.
     */
    public static HashMap<String, String> getLiveInfo(Context mContext){
        HashMap<String, String> mRtnData = new HashMap<String, String>();
        try{
            SharedPreferences mLiveInfo = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
            mRtnData.put(LIVE_DEVICE_NAME , mLiveInfo.getString(LIVE_DEVICE_NAME, ""));
            mRtnData.put(LIVE_DEVICE_TYPE , mLiveInfo.getString(LIVE_DEVICE_TYPE, ""));
            mRtnData.put(LIVE_DEVICE_ADDRESS , mLiveInfo.getString(LIVE_DEVICE_ADDRESS, ""));
            mRtnData.put(LIVE_DEVICE_PORT , mLiveInfo.getString(LIVE_DEVICE_PORT, ""));
            mRtnData.put(LIVE_DEVICE_ACC , mLiveInfo.getString(LIVE_DEVICE_ACC, ""));
            mRtnData.put(LIVE_DEVICE_PWD , mLiveInfo.getString(LIVE_DEVICE_PWD, ""));
            mRtnData.put(LIVE_DEVICE_CH , mLiveInfo.getString(LIVE_DEVICE_CH, ""));
            mRtnData.put(LIVE_DEVICE_HTTP_PORT , mLiveInfo.getString(LIVE_DEVICE_HTTP_PORT, ""));
            mRtnData.put(LIVE_SPLIT_SCREEN , mLiveInfo.getString(LIVE_SPLIT_SCREEN, "401"));
            mRtnData.put(LIVE_SPLIT_PAGE , mLiveInfo.getString(LIVE_SPLIT_PAGE, "0"));

            mRtnData.put(LIVE_CMS_DEVICE_NAME , mLiveInfo.getString(LIVE_CMS_DEVICE_NAME, ""));
            mRtnData.put(LIVE_CMS_DEVICE_INDEX , mLiveInfo.getString(LIVE_CMS_DEVICE_INDEX, "0"));
        }catch(Exception e){
        }
        return mRtnData;
    }

    /**
     * Returns the stored device name, or an empty string if it is unset or the read fails.
     */
    public static String getLiveInfoName(Context mContext){
        String mRtnData = "";
        try{
            SharedPreferences mLiveInfo = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
            mRtnData = mLiveInfo.getString(LIVE_DEVICE_NAME, "");
        }catch(Exception e){
        }
        return mRtnData;
    }

    /**
     * Clears the whole file, not only the name, but only when mAP_Name equals the stored device
     * name. A null mAP_Name throws inside the try and is ignored.
     */
    public static void cleanLiveInfo(Context mContext, String mAP_Name){
        try{
            String mLiveInfoName = getLiveInfoName(mContext);
            if(mAP_Name.equals(mLiveInfoName)){
                SharedPreferences settings = mContext.getSharedPreferences(LIVE_INFO, Context.MODE_PRIVATE);
                SharedPreferences.Editor Mapkey = settings.edit();
                Mapkey.clear();
                // commit writes to storage before returning, unlike apply in the setters; its
                // boolean result is not checked.
                Mapkey.commit();
            }
        }catch(Exception e){
        }
    }
}
