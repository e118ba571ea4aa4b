/*
 * Keeps a diagnostic log subscription running and reconnects it with growing delays after
 * failures. start posts a connect to the worker, and connect builds a Session plus a Connection
 * from the factory. That connection's events either feed log lines into the sink or, on failure,
 * schedule another connect. start, stop, failure handling and reconnects run as worker tasks,
 * while message callbacks record on their own thread. Every callback is checked against the
 * current session, so events from a replaced or discarded session are ignored. stop sets closed
 * first, which halts later connects, retries and session records, then discards the connection and
 * shuts the worker down.
 */
package com.obrerex.outsideworld;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

final class CoreLogSubscription {
    /**
     * Delay in seconds for each successive reconnect, indexed by the retry count; its length of
     * six is also the retry limit.
     */
    private static final long[] RETRY_SECONDS = {1, 2, 5, 10, 30, 60};

    interface Factory {
        Connection create(Events events) throws Exception;
    }

    interface Connection {
        void connect() throws Exception;
        void close() throws Exception;
    }

    interface Events {
        void ready();
        void message(String message);
        void failed(String reason);
    }

    interface Scheduler {
        void execute(Runnable task);
        void schedule(Runnable task, long seconds);
        void shutdown();
    }

    interface Sink {
        void record(String message);
    }

    private final Scheduler worker;
    private final Factory factory;
    private final Sink sink;
    /**
     * Read and written only inside worker tasks, so a repeated start call does nothing.
     */
    private boolean started;
    private volatile boolean closed;
    /**
     * Counts reconnects scheduled so far and is never reset, so the limit covers the whole life of
     * this object, not each connection.
     */
    private int retries;
    private volatile Session current;

    CoreLogSubscription(Scheduler worker, Factory factory, Sink sink) {
        this.worker = worker;
        this.factory = factory;
        this.sink = sink;
    }

    void start() {
        post(() -> {
            if (!started && !closed) {
                started = true;
                connect();
            }
        });
    }

    void stop() {
        closed = true;
        post(() -> {
            discard();
            worker.shutdown();
        });
    }

    /**
     * A task the worker refuses, as an executor does after shutdown, is dropped, so a callback
     * arriving after stop does not throw into whoever invoked it.
     */
    private void post(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * A failure from an older session after a newer one replaced it fails this test and is
     * ignored.
     */
    private boolean active(Session session) {
        return !closed && current == session;
    }

    private void connect() {
        if (closed) return;
        Session session = new Session();
        current = session;
        try {
            session.connection = factory.create(new Events() {
                @Override
                public void ready() {
                    post(() -> {
                        if (active(session) && !session.ready) {
                            session.ready = true;
                            record("核心日志订阅就绪（仅诊断通道）");
                        }
                    });
                }
                @Override
                public void message(String message) {
                    // Messages are recorded directly on the callback's thread, not posted to the
                    // worker.
                    if (active(session)) record(message);
                }
                @Override
                public void failed(String reason) {
                    post(() -> fail(session, reason));
                }
            });
            // stop can flip closed from another thread at any moment, so it is checked both before
            // and after connecting; a connection opened while stopping is closed right away.
            if (!closed) session.connection.connect();
            if (closed) discard();
        } catch (Exception e) {
            // A factory or connect exception takes the same path as a failed event, so it also
            // uses up a retry.
            fail(session, e.toString());
        }
    }

    private void fail(Session session, String reason) {
        if (!active(session)) return;
        record("核心日志订阅中断（不代表VPN断线）：" + safeReason(reason));
        // The broken connection is closed and current cleared before any retry, so its late events
        // are ignored.
        discard();
        if (closed) return;
        // Trace: the first failure has retries 0, waits 1 second and logs 1/6; the sixth waits 60
        // seconds and logs 6/6; a seventh finds retries equal to 6 and only logs the limit notice.
        if (retries == RETRY_SECONDS.length) {
            record("核心日志订阅重试已达本次VPN会话上限；VPN继续运行，下次手动连接重新采集");
            return;
        }
        long delay = RETRY_SECONDS[retries];
        retries += 1;
        record("核心日志订阅将在" + delay + "秒后重试（" + retries + "/" + RETRY_SECONDS.length + "）");
        worker.schedule(this::connect, delay);
    }

    private void discard() {
        Session old = current;
        current = null;
        if (old != null && old.connection != null) {
            try { old.connection.close(); } catch (Exception ignored) {}
        }
    }

    private void record(String message) {
        try { sink.record(message); } catch (Throwable ignored) {}
    }

    /**
     * connection stays null when the factory threw, which discard allows for; ready makes the
     * ready notice appear once per session.
     */
    private static final class Session {
        Connection connection;
        boolean ready;
    }

    /**
     * Reduces free error text to one fixed token, so raw text is never recorded, and the first
     * match wins. A reason containing both "Unavailable" and "connection refused" yields
     * UNAVAILABLE; null or unmatched text yields the OTHER token.
     */
    static String safeReason(String reason) {
        String value = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        if (value.contains("invalid argument")) return "INVALID_ARGUMENT（核心可能尚未就绪或参数无效）";
        if (value.contains("unauthenticated")) return "UNAUTHENTICATED";
        if (value.contains("permissiondenied") || value.contains("permission denied")) return "PERMISSION_DENIED";
        if (value.contains("deadlineexceeded") || value.contains("timeout") || value.contains("timed out")) return "TIMEOUT";
        if (value.contains("unavailable")) return "UNAVAILABLE";
        if (value.contains("canceled") || value.contains("cancelled")) return "CANCELLED";
        if (value.contains("eof")) return "EOF";
        if (value.contains("connection refused")) return "CONNECTION_REFUSED";
        if (value.contains("reset")) return "CONNECTION_RESET";
        if (value.contains("closed")) return "CHANNEL_CLOSED";
        return "OTHER（未保存原始错误文本）";
    }
}
