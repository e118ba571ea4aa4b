/*
 * Plain JUnit tests for CoreLogSubscription. The Scheduler runs execute() tasks inline and only
 * records schedule() delays and tasks, so each test drains retries by hand. Every connection
 * attempt fails with a refused error. The tests check the retry delay ladder and its limit, that
 * stop() ends retries and shuts down the scheduler, and the order in which safeReason classifies
 * messages.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoreLogSubscriptionTest {
    private final List<Long> delays = new ArrayList<>();
    private final List<Runnable> scheduled = new ArrayList<>();
    private final List<String> records = new ArrayList<>();
    private boolean shutdown;
    private int connects;

    /**
     * Nothing runs on a timer; a scheduled retry runs only when a test removes it from the list
     * and calls run().
     */
    private final CoreLogSubscription.Scheduler worker = new CoreLogSubscription.Scheduler() {
        @Override public void execute(Runnable task) { task.run(); }
        @Override public void schedule(Runnable task, long seconds) { delays.add(seconds); scheduled.add(task); }
        @Override public void shutdown() { shutdown = true; }
    };

    /** Every connection is refused, as while no core runs. */
    private final CoreLogSubscription subscription = new CoreLogSubscription(worker, events -> new CoreLogSubscription.Connection() {
        @Override public void connect() throws Exception {
            connects++;
            throw new Exception("dial unix command.sock: connect: connection refused");
        }
        @Override public void close() {}
    }, records::add);

    @Test
    public void retriesOnTheLadderUntilItsLimit() {
        subscription.start();
        while (!scheduled.isEmpty()) scheduled.remove(0).run();
        // The six delays in seconds follow the first attempt, giving seven connects in all; after
        // the 60-second step nothing more is scheduled.
        assertEquals(List.of(1L, 2L, 5L, 10L, 30L, 60L), delays);
        assertEquals(7, connects);
        // The first record ends with the reason taken from the refused message, not the raw text.
        assertTrue(records.get(0).endsWith("CONNECTION_REFUSED"));
        // The last record reports that the retry limit for this VPN session was reached.
        assertTrue(records.get(records.size() - 1).startsWith("核心日志订阅重试已达本次VPN会话上限"));
    }

    @Test
    public void stopEndsTheRetries() {
        subscription.start();
        // Once stop() has run, the pending retry does not connect again and schedules nothing; the
        // one connect counted is the initial attempt.
        subscription.stop();
        scheduled.remove(0).run();
        assertEquals(1, connects);
        assertEquals(List.of(1L), delays);
        assertTrue(scheduled.isEmpty() && shutdown);
    }

    @Test
    public void safeReasonChecksInOrder() {
        assertEquals("EOF", CoreLogSubscription.safeReason("unexpected EOF after connection reset"));
        assertEquals("TIMEOUT", CoreLogSubscription.safeReason("i/o timeout: unavailable"));
        assertEquals("CHANNEL_CLOSED", CoreLogSubscription.safeReason("command server closed"));
        // A null message maps to OTHER, with a note that the raw error text was not saved.
        assertEquals("OTHER（未保存原始错误文本）", CoreLogSubscription.safeReason(null));
    }
}
