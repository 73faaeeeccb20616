// Stand-in for Google Play services (package com.google.android.gms), the phone's host program
// that firebase-iid asks for the app's push token, which Robolectric lacks: the installed package
// (holding com.google.android.c2dm.permission.SEND, of a version below 12000000, so that
// firebase-iid asks it by broadcast) and its instance-ID registration, a receiver of
// com.google.iid.TOKEN_REQUEST that answers through the request's "google.messenger" with a
// com.google.android.c2dm.intent.REGISTRATION whose "registration_id" is the request's "kid"
// followed by a token computed from the asking app's package, the sender, the scope and the
// app's instance ID. Host.launch installs it.
package standin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

final class GooglePlayServices extends BroadcastReceiver {
    static final String PACKAGE = "com.google.android.gms";
    static final String TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";

    static void install(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = PACKAGE;
        gms.versionCode = 11717000;
        gms.versionName = "11.7.17";
        gms.requestedPermissions = new String[] { "com.google.android.c2dm.permission.SEND" };
        gms.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(gms);
        ComponentName receiver = new ComponentName(PACKAGE, GooglePlayServices.class.getName());
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter(TOKEN_REQUEST));
        app.registerReceiver(new GooglePlayServices(), new IntentFilter(TOKEN_REQUEST), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent request) {
        Messenger reply = request.getParcelableExtra("google.messenger");
        PendingIntent app = request.getParcelableExtra("app");
        String token = request.getStringExtra("appid") + ":" + hash(app.getCreatorPackage() + "\n" + request.getStringExtra("sender")
                + "\n" + request.getStringExtra("scope") + "\n" + request.getStringExtra("appid"));
        Message m = Message.obtain();
        m.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", request.getStringExtra("kid") + token);
        try {
            reply.send(m);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
