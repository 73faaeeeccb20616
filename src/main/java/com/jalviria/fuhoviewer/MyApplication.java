/*
 * Installs a process-wide uncaught-exception handler at app start. For each crash it writes the
 * stack trace to a timestamped .log file in the app's external "crash" folder, deletes logs older
 * than three days, and then hands the throwable to the previously installed default handler,
 * killing the process itself if there was none.
 */
package com.jalviria.fuhoviewer;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Captured before replacement so the crash can still be passed on to the earlier handler.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                saveCrashLog(throwable); // 本機儲存
                cleanOldCrashLogs3Day(); // 清理舊 log
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
    }

    /**
     * Renders the stack trace through a PrintWriter into a StringWriter and writes it using the
     * platform default charset. Failures are only printed so they cannot mask the original crash.
     */
    private void saveCrashLog(Throwable throwable) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String stackTrace = sw.toString();


            // 存到：Android/data/<package>/files/crash/
            File dir = new File(getExternalFilesDir(null), "crash");

            if (!dir.exists()) dir.mkdirs();

            // The name is crash_<millis>.log, so names order by crash time.
            String fileName = "crash_" + System.currentTimeMillis() + ".log";
            File file = new File(dir, fileName);

            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(stackTrace.getBytes());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportCrashAsync(Throwable throwable) {
        new Thread(() -> {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);

                String crashContent = sw.toString();
            } catch (Exception e) {
            }
        }).start();
    }

    private void cleanOldCrashLogs3() {
        File dir = new File(getExternalFilesDir(null), "crash");
        if (!dir.exists() || !dir.isDirectory()) return;

        File[] files = dir.listFiles((dir1, name) -> name.endsWith(".log"));
        if (files != null && files.length > 3) {
            // 依最後修改時間排序（舊到新）
            Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));

            // 只保留最新的 3 個，其他刪除
            for (int i = 0; i < files.length - 3; i++) {
                files[i].delete();
            }
        }
    }

    private void cleanOldCrashLogs3Day() {
        // 3 * 24 * 60 * 60 = 259200 as an int, then * 1000L gives 259,200,000 ms as a long.
        long threeDaysInMillis = 3 * 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();

        File dir = new File(getExternalFilesDir(null), "crash");
        if (!dir.exists() || !dir.isDirectory()) return;

        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        if (files == null) return;

        for (File file : files) {
            // Compares last-modified time, so only logs strictly older than 72 hours are removed.
            if (now - file.lastModified() > threeDaysInMillis) {
                file.delete();
            }
        }
    }
}
