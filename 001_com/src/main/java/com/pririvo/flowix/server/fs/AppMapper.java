/*
 * Adapts one Jackson ObjectMapper to the Serializer and Deserializer interfaces, so callers read
 * JSON from strings or files and write any value as a JSON string. Every method hands straight to
 * the shared mapper, so its settings apply to all of them.
 */
package com.pririvo.flowix.server.fs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.file.Path;

public final class AppMapper implements Serializer, Deserializer {
    private final ObjectMapper mapper;

    public AppMapper() {
        mapper = new JsonMapper();
    }

    /**
     * Takes the mapper as the caller configured it, so its features and modules apply to every
     * parse and serialize.
     */
    public AppMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public <T> T parse(String data, Class<T> cl) throws JsonProcessingException {
        return mapper.readValue(data, cl);
    }

    @Override
    public <T> T parse(String data, TypeReference<T> reference) throws JsonProcessingException {
        return mapper.readValue(data, reference);
    }

    /**
     * Path overloads read through path.toFile(), which works only for paths on the default file
     * system.
     */
    @Override
    public <T> T parse(Path path, Class<T> cl) throws IOException {
        return mapper.readValue(path.toFile(), cl);
    }

    @Override
    public <T> T parse(Path path, TypeReference<T> reference) throws IOException {
        return mapper.readValue(path.toFile(), reference);
    }

    @Override
    public  <T> String serialize(T data) throws JsonProcessingException {
        return mapper.writeValueAsString(data);
    }
}
