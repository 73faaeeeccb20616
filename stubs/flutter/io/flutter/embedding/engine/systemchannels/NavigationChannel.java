// Stand-in for the Flutter embedding (not served): only the members the app calls. See README.
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {
    /** No Dart runs to go to the route. */
    public void setInitialRoute(String initialRoute) {
    }
}
