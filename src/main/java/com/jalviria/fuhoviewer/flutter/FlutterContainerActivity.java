/*
 * Hosts a Flutter settings screen for one device. onCreate reads the device connection details
 * from the launching Intent into string fields, and configureFlutterEngine registers a method
 * channel through which the Dart side pulls those details or asks the activity to close. The
 * replies depend on onCreate having filled those fields before Dart calls in. Static builders
 * create launch intents aimed at this subclass, and the private helpers prepare engines from an
 * engine group or for the engine cache.
 */
package com.jalviria.fuhoviewer.flutter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.jalviria.fuhoviewer.util.Util;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

public class FlutterContainerActivity extends FlutterActivity {
    private String CHANNEL = "Pass_Init_Setting_Params";
    private String dName = "";
    private String dType = "";
    private String dIP = "";
    private String dPort = "";
    private String dAcc = "";
    private String dPwd = "";
    private String dCH = "";
    /**
     * Kept as the strings Y or N because the channel handler compares text, not a boolean.
     */
    private String dIsP2P = "N";
    private String dHost = Util.host("p2p.server.example");
    /**
     * Route strings for the P2P and IP settings pages.
     */
    public static String PAGE_P2P = "/SettingMainPage";
    public static String PAGE_IP = "/HttpSettingMainPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TAG20231127", "onCreate");
        if (Util.IS_IPAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        }
        Intent intent = getIntent();
        boolean bIsP2P = intent.getBooleanExtra("ISP2P", false);
        if (bIsP2P)
            dIsP2P = "Y";
        dName = intent.getStringExtra("NAME");
        dType = intent.getStringExtra("TYPE");
        dIP = intent.getStringExtra("IP");
        dPort = intent.getStringExtra("PORT");
        dAcc = intent.getStringExtra("ACC");
        dPwd = intent.getStringExtra("PWD");
        dCH = intent.getStringExtra("CHANNEL");
        // Overwrites the default host with the extra; if HOST is absent, getStringExtra gives
        // null.
        dHost = intent.getStringExtra("HOST");
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    private FlutterEngineGroup engineGroup;
    private FlutterEngine engine;
    /**
     * Creates the engine on the first call only, starting the default entrypoint at the HTTP
     * settings route; engineGroup must be assigned before this runs.
     */
    private FlutterEngine getEngine() {
        if (engine == null)
            engine = engineGroup.createAndRunEngine(getActivity(), DartExecutor.DartEntrypoint.createDefault(), "/HttpSettingMainPage");
        return engine;
    }
    /**
     * 创建一个新的FlutterActivity的启动意图构建器。
     *
     * @return 一个新的FlutterActivity的启动意图构建器。
     */
    @NonNull
    public static NewEngineIntentBuilder withNewEngine() {
        return new MyNewEngineIntentBuilder(FlutterContainerActivity.class);
    }

    /**
     * 创建一个新的FlutterActivity的启动意图构建器，使用指定的引擎id。
     *
     * @param onCreateEngineId 缓存引擎的id。
     * @return 一个新的FlutterActivity的启动意图构建器。
     */
    @NonNull
    public static CachedEngineIntentBuilder withCachedEngine(@NonNull String onCreateEngineId) {
        return new MyCachedEngineIntentBuilder(FlutterContainerActivity.class, onCreateEngineId);
    }

    /**
     * These subclasses let the builders be constructed for FlutterContainerActivity from this
     * class's static factories.
     */
    public static class MyNewEngineIntentBuilder extends NewEngineIntentBuilder {
        MyNewEngineIntentBuilder(@NonNull Class<? extends FlutterActivity> activityClass) {
            super(activityClass);
        }
    }

    public static class MyCachedEngineIntentBuilder extends CachedEngineIntentBuilder {
        protected MyCachedEngineIntentBuilder(
                @NonNull Class<? extends FlutterActivity> activityClass, @NonNull String engineId) {
            super(activityClass, engineId);
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        Log.d("TAG20231127", "configureFlutterEngine");
        super.configureFlutterEngine(flutterEngine);
        MethodChannel mMethodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL);
        mMethodChannel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("callNativeGetSettingPara")) {
                String strParams = dIP + "," + dAcc + "," + dPwd;
                if (dIsP2P.equals("N"))
                    strParams = "http://" + dIP + ":" + dPort + "/" + "," + dAcc + "," + dPwd;
                result.success(strParams);
                Log.d("TAG20231127", "callNativeGetSettingPara");

            } else if (call.method.equals("callNativeExit")) {
                // Closes the activity without sending a result back over the channel.
                finish();
            } else if (call.method.equals("callNativeGetServerPara")) {
                // Replies with host,port only in P2P mode.
                if (dIsP2P.equals("Y")) {
                    String strParams = dHost + "," + dPort;
                    result.success(strParams);
                    Log.d("TAG_20260316", strParams);
                }
            }  else {
                result.notImplemented();
                Log.d("TAG20231127", "result.notImplemented()");
            }

        });

    }

    public FlutterEngine flutterEngine;
    /**
     * Starts a new engine in engineGroup, passing the app bundle path and the given string as the
     * Dart entrypoint.
     */
    private FlutterEngine createAndRunEngine(String route) {
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        DartExecutor.DartEntrypoint dartEntrypoint = new DartExecutor.DartEntrypoint(loader.findAppBundlePath(), route);
        return engineGroup.createAndRunEngine(this, dartEntrypoint);
    }
    /**
     * Builds a standalone engine, runs the default Dart entrypoint, then stores it in
     * FlutterEngineCache under 123_ID, the id a withCachedEngine launch would use to find it.
     */
    private void createAndRunEngine() {
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put("123_ID", flutterEngine);
        flutterEngine.getNavigationChannel().setInitialRoute("/SettingMainPage");
    }


}
