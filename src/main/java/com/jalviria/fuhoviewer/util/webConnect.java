package com.jalviria.fuhoviewer.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form POSTs to the cloud servers. The reply body is returned as text ("" when the server does not
 * answer 200, null when it cannot be reached).
 */
public class webConnect {
    /**
     * Posts params (an application/x-www-form-urlencoded body) in UTF-8. Every caller passes null
     * for cookie, referer and charset.
     */
    public String doPost(String strUrl, String params, String cookie, String referer, String charset) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(strUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(Constants.CONNECT_SERVER_TIMEOUT);
            conn.setReadTimeout(Constants.DEFAULT_SOCKET_TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.flush();
            out.close();

            StringBuilder datas = new StringBuilder();
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    datas.append(line);
                }
                br.close();
            }
            return datas.toString();
        } catch (Exception e) {
            Log.e("TAG", "webConnect doPost " + strUrl + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
