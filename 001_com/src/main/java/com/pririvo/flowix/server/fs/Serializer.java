/*
 * Turns any value into a string; AppMapper writes JSON.
 */
package com.pririvo.flowix.server.fs;

import java.io.IOException;

public interface Serializer {
    <T> String serialize(T data) throws IOException;
}
