// Stand-in for the Flutter embedding (not served): only the members the app calls. See README.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;

    public MethodCall(String method, Object arguments) {
        this.method = method;
    }
}
