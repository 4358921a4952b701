/*
 * Target that AsyncHandler's worker writes records to directly, then flushes and closes.
 */
package com.pririvo.flowix.server.logging;

import java.util.logging.LogRecord;

public interface SyncPublisher {
    void syncPublish(LogRecord record);
    void flush();
    void close();
}
