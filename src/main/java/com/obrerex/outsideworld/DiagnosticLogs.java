/*
 * Wires the log subscription to real parts: a single-thread scheduled executor as its worker, a
 * factory that opens a command client for the core's log stream, and a sink. The sink writes each
 * line under the diagnostics directory with category core. Handler turns client callbacks into
 * subscription events: a disconnect becomes a failure, the default-log-level callback signals
 * readiness, and each log entry becomes a message. Every other callback is ignored, and start and
 * stop only forward to the subscription.
 */
package com.obrerex.outsideworld;

import android.content.Context;

import androidbridge.Androidbridge;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import libbox.CommandClient;
import libbox.CommandClientHandler;
import libbox.CommandClientOptions;
import libbox.ConnectionEvents;
import libbox.Libbox;
import libbox.LogEntry;
import libbox.LogIterator;
import libbox.OutboundGroupIterator;
import libbox.StatusMessage;
import libbox.StringIterator;

final class DiagnosticLogs {
    private final Context context;
    private final CoreLogSubscription subscription;

    DiagnosticLogs(Context context) {
        // The application context is kept so the long-lived worker thread and sink hold no
        // shorter-lived context.
        this.context = context.getApplicationContext();
        // One thread runs the worker tasks one at a time in submission order, so the
        // subscription's non-volatile started and retries fields are touched by a single thread.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task ->
                new Thread(task, "ezai-core-diagnostics"));
        // A retry still waiting out its delay is dropped when stop shuts the executor down,
        // instead of reconnecting afterwards.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        subscription = new CoreLogSubscription(new CoreLogSubscription.Scheduler() {
            @Override
            public void execute(Runnable task) {
                executor.execute(task);
            }

            @Override
            public void schedule(Runnable task, long seconds) {
                executor.schedule(task, seconds, TimeUnit.SECONDS);
            }

            @Override
            public void shutdown() {
                executor.shutdown();
            }
        }, events -> {
            CommandClientOptions options = new CommandClientOptions();
            // Command 0: the core's log stream.
            options.addCommand(0);
            // Each attempt gets a new client whose Handler is bound to that attempt's events.
            CommandClient client = Libbox.newCommandClient(new Handler(events), options);
            return new CoreLogSubscription.Connection() {
                @Override
                public void connect() throws Exception {
                    client.connect();
                }

                @Override
                public void close() throws Exception {
                    client.disconnect();
                }
            };
        }, message -> record(this.context, "core", message));
    }

    static String directory(Context context) {
        return new File(context.getFilesDir(), "diagnostics").getAbsolutePath();
    }

    /**
     * Any Throwable from the bridge is dropped so diagnostics never fail the caller.
     */
    static void record(Context context, String category, String message) {
        try {
            Androidbridge.recordDiagnosticLog(directory(context), category, message);
        } catch (Throwable ignored) {}
    }

    void start() {
        subscription.start();
    }

    void stop() {
        subscription.stop();
    }

    private static final class Handler implements CommandClientHandler {
        private final CoreLogSubscription.Events events;

        Handler(CoreLogSubscription.Events events) {
            this.events = events;
        }

        @Override
        public void connected() {}

        @Override
        public void disconnected(String reason) {
            events.failed(reason);
        }

        /**
         * The default-log-level callback is treated as the sign that the stream is live.
         */
        @Override
        public void setDefaultLogLevel(int level) {
            events.ready();
        }

        @Override
        public void clearLogs() {}

        /**
         * Only each entry's message text is forwarded.
         */
        @Override
        public void writeLogs(LogIterator values) {
            while (values.hasNext()) events.message(values.next().getMessage());
        }

        @Override
        public void writeStatus(StatusMessage message) {}

        @Override
        public void writeGroups(OutboundGroupIterator groups) {}

        @Override
        public void initializeClashMode(StringIterator modes, String currentMode) {}

        @Override
        public void updateClashMode(String mode) {}

        @Override
        public void writeConnectionEvents(ConnectionEvents events) {}
    }
}
