/*
 * Callback that receives one raw backend message and the id of the socket thread it arrived on.
 */
package com.pririvo.flowix.server.postgresql.backward;

public interface RecordHandler {
    void handle(byte[] dataBytes, long socketThreadId);
}
