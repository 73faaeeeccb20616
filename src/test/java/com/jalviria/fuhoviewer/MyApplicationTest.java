/*
 * Checks the app's crash handling: a default handler set before the app starts records whatever
 * reaches it, and a worker thread then throws. The test expects one crash log in the external
 * files "crash" folder holding the message, with the same throwable passed on to the earlier
 * handler.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    /**
     * Kept so restore puts the JVM-wide handler back for test classes that run later.
     */
    private static Thread.UncaughtExceptionHandler before;
    /** What reached the handler the app found in place (it chains to it), instead of ending the JVM. */
    private static final Throwable[] chained = new Throwable[1];

    @BeforeClass
    public static void handlerBeforeTheApp() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> chained[0] = throwable);
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtExceptionLeavesACrashLog() throws Exception {
        Application app = Host.launch();
        IllegalStateException crash = new IllegalStateException("crash in a worker");
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // join returns only after the dying thread has run the uncaught handler, so the log and
        // chained[0] are in place when checked.
        worker.join();

        File[] logs = new File(app.getExternalFilesDir(null), "crash").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("crash_\\d+\\.log"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("crash in a worker"));
        assertSame(crash, chained[0]);
    }
}
