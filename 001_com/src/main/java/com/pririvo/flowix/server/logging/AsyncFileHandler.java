package com.pririvo.flowix.server.logging;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;

/**
 * publish only queues the record. The worker thread later writes it through syncPublish, which is
 * FileHandler's own blocking publish.
 */
public final class AsyncFileHandler extends FileHandler implements SyncPublisher {

    private final AsyncHandler asyncHandler;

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
}
