/*
 * Posts a body to a path and returns the reply body.
 */
package com.pririvo.flowix.server.stats;

import java.io.IOException;

public interface AppSender {

    String sendPostAndGetBody(String uriPath, String body) throws IOException, InterruptedException;

    /**
     * Reports reachable unless an implementation overrides it.
     */
    default boolean isAccessible(int timeout) {
        return true;
    }
}
