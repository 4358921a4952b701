package com.pririvo.flowix.server.logging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;

/**
 * publish only queues the record. The worker thread later writes it through syncPublish, which is
 * FileHandler's own blocking publish.
 */
public final class AsyncFileHandler extends FileHandler implements SyncPublisher {

    private final AsyncHandler asyncHandler;
    private final AtomicBoolean closing = new AtomicBoolean();

    public AsyncFileHandler() throws IOException, SecurityException {
        super();
        setFormatter(new LogFormat());
        this.asyncHandler = new AsyncHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        asyncHandler.publish(record);
    }

    @Override
    public void syncPublish(LogRecord record) {
        super.publish(record); // sync FileHandler under the hood
    }

    /**
     * The first close stops the worker once the queued records are written; the worker's close of
     * its delegate comes back here and closes the file.
     */
    @Override
    public void close() {
        if (closing.compareAndSet(false, true)) {
            asyncHandler.close();
        } else {
            super.close();
        }
    }
}
