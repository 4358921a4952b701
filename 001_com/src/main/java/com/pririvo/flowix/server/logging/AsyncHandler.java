package com.pririvo.flowix.server.logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class AsyncHandler extends Handler {
    private final SyncPublisher delegate;

    /**
     * Holds at most 1000 records. When full, publish drops the record instead of blocking the
     * logging thread.
     */
    private final BlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>(1000);

    private final Thread worker;

    public AsyncHandler(SyncPublisher publisher) {
        this.delegate = publisher;
        // The thread starts at construction and runs until close() queues the pill. It does not
        // hold the JVM up: the logging system closes its handlers as the JVM shuts down.
        this.worker = new Thread(this::process, publisher.getClass().getSimpleName());
        this.worker.setDaemon(true);
        this.worker.start();
    }

    private void process() {
        try {
            while (true) {
                LogRecord record = queue.take();

                // This is an identity check, so an ordinary record that happens to say "POISON" is
                // still written.
                if (record == POISON_PILL) {
                    break;
                }
                delegate.syncPublish(record);
            }
        } catch (InterruptedException e) {
            // do nothing
        } finally {
            // Runs on every exit, including interruption, so written records reach the file.
            delegate.flush();
        }
    }

    @Override
    public void publish(LogRecord record) {
        if (!queue.offer(record)) {
            System.out.println("Log dropped: " + record.getMessage());
        }
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void close() {
        // The pill goes behind records already queued, so they are written before the delegate
        // closes; a full queue is waited on.
        try {
            queue.put(POISON_PILL);
            worker.join();
        } catch (InterruptedException e) {
            // do nothing
        }
        delegate.close();
    }

    private static final LogRecord POISON_PILL = new LogRecord(Level.OFF, "POISON");
}
