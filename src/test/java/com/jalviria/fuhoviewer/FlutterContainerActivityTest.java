/*
 * Starts FlutterContainerActivity on a new engine with one device's extras, then acts as the Dart
 * side by sending method calls on the "Pass_Init_Setting_Params" channel and checking the strings
 * the native handler sends back. An IP device gets an http address built from IP and PORT, a P2P
 * device gets its raw ID, and both are followed by account and password.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.jalviria.fuhoviewer.flutter.FlutterContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class FlutterContainerActivityTest {
    /** Opens the settings container as the settings choice does, for one device. */
    private static FlutterContainerActivity open(Application app, String route, boolean p2p, String ip) {
        // The Flutter builder makes the launch intent; the device extras go onto that same intent
        // afterwards.
        Intent intent = FlutterContainerActivity.withNewEngine().initialRoute(route).build(app);
        intent.putExtra("NAME", "Office").putExtra("TYPE", "13").putExtra("IP", ip).putExtra("PORT", "8080")
                .putExtra("ACC", "admin").putExtra("PWD", "pw1").putExtra("CHANNEL", "4")
                .putExtra("HOST", "relay.test").putExtra("ISP2P", p2p);
        return Robolectric.buildActivity(FlutterContainerActivity.class, intent).setup().get();
    }

    /** Makes a call from the Dart side on the settings channel; returns what came back. */
    private static String call(FlutterContainerActivity activity, String method) {
        // The anonymous Result writes into this one-slot array, and call reads it as soon as send
        // returns, so a reply that arrives later leaves "no answer".
        String[] answer = { "no answer" };
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("Pass_Init_Setting_Params",
                new MethodCall(method, null), new MethodChannel.Result() {
                    public void success(Object result) {
                        answer[0] = (String) result;
                    }

                    public void error(String code, String message, Object details) {
                        answer[0] = "error " + code;
                    }

                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }

    @Test
    public void ipDeviceGetsItsHttpAddressUnknownCallsAreNotImplementedAndExitFinishes() {
        FlutterContainerActivity activity = open(Host.launch(), FlutterContainerActivity.PAGE_IP, false, "192.0.2.7");
        assertEquals("http://192.0.2.7:8080/,admin,pw1", call(activity, "callNativeGetSettingPara"));
        // A method the handler does not know answers notImplemented, not an error.
        assertEquals("notImplemented", call(activity, "callNativeReboot"));

        call(activity, "callNativeExit");
        // Nothing is read back from callNativeExit; only the finishing state is checked.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void p2pDeviceGetsItsIdAndTheServer() {
        FlutterContainerActivity activity = open(Host.launch(), FlutterContainerActivity.PAGE_P2P, true, "ABCDEF0123456789");
        // With ISP2P true the IP extra is a device ID and comes back as is, with no scheme or
        // port.
        assertEquals("ABCDEF0123456789,admin,pw1", call(activity, "callNativeGetSettingPara"));
        // HOST and PORT joined by a comma.
        assertEquals("relay.test,8080", call(activity, "callNativeGetServerPara"));
    }
}
