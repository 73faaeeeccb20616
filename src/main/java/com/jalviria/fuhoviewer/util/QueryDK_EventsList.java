/*
 * Asks a device over HTTP with Basic auth for one channel's time-bar index on a given date. The
 * reply is delivered to a callback on the main thread. Each getEventsList call starts its own
 * thread. On success the callback gets a map with CHANNEL (the "ch" value) and TIME_BAR (the
 * "timebar" integers in order). Any HTTP, network or parse failure goes to onError instead.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryDK_EventsList {
    String host,port,channel, devicePwd, deviceAcc,selectDate;
    private final String TAG = "QueryDK_EventsList";
    HttpCallback callback;
    boolean isRunning = false;

    /**
     * Both methods are called on the main looper, so implementations may touch views.
     */
    public interface HttpCallback {
        void onSuccess(Map<String, Object> result);
        void onError(String errorMessage);
    }

    public QueryDK_EventsList(String host,String port,String deviceAcc, String devicePwd,String channel,String date,HttpCallback callback){
        this.host = host;
        this.port = port;
        this.deviceAcc = deviceAcc;
        this.devicePwd = devicePwd;
        this.channel = channel;
        // "+00:00:00" is appended so the date becomes that day's midnight, in date+time form,
        // before it is passed to Util.convertToISO8601.
        this.selectDate = Util.convertToISO8601(date+"+00:00:00");
        this.callback = callback;
    }


    public void getEventsList() {
        // The result map is created on the caller's thread, filled on the worker, and passed to
        // onSuccess only after filling is done.
        Map<String, Object> result = new HashMap<>();
        this.isRunning = true;

        new Thread(() -> {
            HttpURLConnection conn = null;
            StringBuilder res = new StringBuilder();

            try {
                // Create an array of bytes from the string
                String auth = deviceAcc + ":" + devicePwd;
                byte[] authBytes = auth.getBytes();
                // The Basic credential is Base64 of "account:password". NO_WRAP keeps a newline
                // out of the header value. getBytes uses the platform default charset.
                String ss = new String(Base64.encode(authBytes, Base64.NO_WRAP));

                String page = String.format("http://%s:%s/recordindex.cgi?ch=%s&date=%s", host, port, channel, selectDate);
                URL url = new URL(page);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Authorization", "Basic "+ss);

                int responseCode = conn.getResponseCode();
                Log.d(TAG,"responseCode = "+responseCode);
                // Any status other than 200 produces onError with the code, such as "HTTP error:
                // 401".
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        res.append(line);
                    }
                    reader.close();
                    conn.disconnect();

                    if(this.isRunning){
                        String json = res.toString();
                        // A missing "ch" or "timebar", or a non-integer element, fails here. The
                        // return stops onSuccess from also firing after onError.
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int ch = jsonObject.getInt("ch");
                            System.out.println("ch = "+ch);
                            JSONArray jsonArray = jsonObject.getJSONArray("timebar");
                            List<Integer> timeBarList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                timeBarList.add(jsonArray.getInt(i));
                            }
                            result.put("CHANNEL",ch);
                            result.put("TIME_BAR",timeBarList);


                        }catch (Exception e){
                            e.printStackTrace();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                callback.onError(e.getMessage());
                            });
                            return;
                        }

                        // Posting to the main looper moves the callback off the worker thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.onSuccess(result);
                        });
                    }


                } else {
                    conn.disconnect();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        callback.onError("HTTP error: " + responseCode);
                    });
                }

            } catch (Exception e) {
                if (conn != null) conn.disconnect();
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onError(e.getMessage());
                });
            }
        }).start();
    }
}
