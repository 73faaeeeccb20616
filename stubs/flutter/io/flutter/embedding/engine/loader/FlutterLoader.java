// Stand-in for the Flutter embedding (not served): only the members the app calls. See README.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    /** Where the Dart bundle would be; the stand-in runs no Dart. */
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
