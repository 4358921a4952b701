/*
 * Reads the file at a path into a value of type T.
 */
package com.pririvo.flowix.server.fs;

import java.io.IOException;
import java.nio.file.Path;

public interface Parser<T> {
    T parse(Path file) throws IOException;
}
