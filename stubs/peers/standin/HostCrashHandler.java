// Stand-in for the Android host's last handler of uncaught exceptions. On a device it ends the
// app's process; here, where the tests share one JVM, it prints the exception instead, so that
// MyApplication's crash handler, which hands on to the handler it found, does not end the JVM.
// Surefire registers it as a listener, before any test creates the app.
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class HostCrashHandler extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> throwable.printStackTrace());
        }
    }
}
