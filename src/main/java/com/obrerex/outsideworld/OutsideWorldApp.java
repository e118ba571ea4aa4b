/*
 * Runs once per process at application start. It logs the client and Android versions, then puts a
 * crash logger in front of any existing default uncaught-exception handler. It then prepares
 * private and cache working directories and configures the libbox core with them. Any failure in
 * that setup is rethrown as an IllegalStateException, so the process does not carry on with an
 * unconfigured core.
 */
package com.obrerex.outsideworld;

import android.app.Application;
import android.os.Build;

import java.io.File;

import libbox.Libbox;
import libbox.SetupOptions;

public final class OutsideWorldApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DiagnosticLogs.record(this, "app", "客户端启动 " + BuildConfig.VERSION_NAME + " Android " + Build.VERSION.RELEASE);
        // The earlier handler is kept so that each crash still reaches it after its stack trace is
        // written to the diagnostic log.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StringBuilder message = new StringBuilder("未处理异常 ").append(error.getClass().getName());
            // Only the exception class and stack frames are logged, not the message or cause
            // chain.
            for (StackTraceElement element : error.getStackTrace()) {
                message.append("\n").append(element.toString());
            }
            DiagnosticLogs.record(this, "app", message.toString());
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        try {
            // The files directory holds the base and working paths, and the cache directory holds
            // temporary files.
            File sensitivePath = new File(getFilesDir(), "sing-box");
            File transientPath = new File(getCacheDir(), "sing-box");
            // exists() is checked first because mkdirs() returns false when the directory is
            // already there.
            if (!sensitivePath.exists() && !sensitivePath.mkdirs()) {
                throw new IllegalStateException("无法建立安全工作目录");
            }
            if (!transientPath.exists() && !transientPath.mkdirs()) {
                throw new IllegalStateException("无法建立临时目录");
            }
            SetupOptions options = new SetupOptions();
            options.setBasePath(sensitivePath.getAbsolutePath());
            options.setWorkingPath(sensitivePath.getAbsolutePath());
            options.setTempPath(transientPath.getAbsolutePath());
            options.setFixAndroidStack(true);
            options.setDebug(false);
            options.setLogMaxLines(300L);
            Libbox.setup(options);
            Libbox.setLocale("zh_CN");
            Libbox.setMemoryLimit(true);
        } catch (Exception error) {
            throw new IllegalStateException("初始化安全连接核心失败", error);
        }
    }
}
