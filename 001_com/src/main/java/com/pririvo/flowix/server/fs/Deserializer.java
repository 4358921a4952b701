/*
 * Reads typed values from a string or a file, with Class for plain types and TypeReference for
 * generic ones such as lists.
 */
package com.pririvo.flowix.server.fs;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Path;

public interface Deserializer {
    <T> T parse(String data, Class<T> cl) throws IOException;

    <T> T parse(String data, TypeReference<T> reference) throws IOException;

    <T> T parse(Path path, Class<T> cl) throws IOException;

    <T> T parse(Path path, TypeReference<T> reference) throws IOException;
}
