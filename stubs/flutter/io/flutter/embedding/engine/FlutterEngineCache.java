// Stand-in for the Flutter embedding (not served): only the members the app calls. See README.
package io.flutter.embedding.engine;

public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    /** No screen is started with a cached engine here, so none is kept. */
    public void put(String engineId, FlutterEngine engine) {
    }
}
