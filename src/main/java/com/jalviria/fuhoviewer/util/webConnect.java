package com.jalviria.fuhoviewer.util;

public class webConnect {
    public String doPost(String url, String form, String a, String b, String c) {
        return null;
    }
}
