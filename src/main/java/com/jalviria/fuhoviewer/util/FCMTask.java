/*
 * Runs on its own thread and sends the stored FCM token with a device ID to the server through
 * ServerUtilities. If the saved send flag is "Y", nothing is sent unless the task was built with
 * sendTokenToServer set to true. It sends only when both the device ID and the token are
 * non-empty, and any exception is swallowed.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.util.Log;

public class FCMTask extends Thread{
    Context Cont;
    /**
     * When true, the token is sent even if the saved flag says it was already sent.
     */
    boolean sendToken=false;

    public FCMTask(Context ctx)
    {
        Cont=ctx;

    }

    public FCMTask(Context ctx, boolean sendTokenToServer)
    {
        Cont=ctx;
        sendToken=sendTokenToServer;

    }

    @Override
    public void run()
    {
        SettingsInfo setting = new SettingsInfo("");
        String sendFlag = setting.getFCMTokenIDSendFlag();
        // The skip needs all three conditions: a non-null flag equal to "Y" and no forced send.
        if(sendFlag != null && sendFlag.equals("Y") && !sendToken){
            Log.d("FCM", "FCMTask FCM 01 ff~~");
        }
        else
        {
            Log.d("FCM", "001");
            try {
                String fakeDeviceId =Util.getDeviceID_New(Cont);
                Log.d("FCM", "002");
                String tokenID = setting.getFCMTokenID();
                // Both values must be non-null and non-empty; otherwise only a log line is
                // written.
                if(fakeDeviceId != null && !fakeDeviceId.equals("") && tokenID != null && !tokenID.equals("")) {
                    ServerUtilities.FCM_TokenID_To_Server(Cont, tokenID, fakeDeviceId);
                    Log.d("FCM", "FCMTask Send to Server~~");
                }
                else
                {
                  Log.d("FCM", "FCMTask Not Send to Server~~");
                }
            }catch (Exception e)
            {
            }
        }
    }
}
