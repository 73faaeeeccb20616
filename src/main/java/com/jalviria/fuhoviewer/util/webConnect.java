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
     * Posts params (an application/x-www-form-urlencoded body). cookie and referer are sent as
     * those headers when not null; charset defaults to UTF-8.
     */
    public String doPost(String strUrl, String params, String cookie, String referer, String charset) {
        if (charset == null) charset = "UTF-8";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(strUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(Constants.CONNECT_SERVER_TIMEOUT);
            conn.setReadTimeout(Constants.DEFAULT_SOCKET_TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (referer != null) conn.setRequestProperty("Referer", referer);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(params.getBytes(charset));
            out.flush();
            out.close();

            StringBuilder datas = new StringBuilder();
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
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
