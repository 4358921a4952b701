/*
 * A command-line utility that prints DataFaker's string-producing API as JSON on standard output.
 * main reflects over Faker's public no-argument methods whose return type is an AbstractProvider
 * and invokes each to get a provider. It maps each method name to the names of that provider's
 * public no-argument methods that return String. Names in EXCLUDES are skipped at both levels. The
 * result is a pretty-printed JSON object of provider name to list of method names.
 */
package com.pririvo.flowix.server.datagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.datafaker.Faker;
import net.datafaker.providers.base.AbstractProvider;

public final class DataFakerSchemaExtractor {

    private DataFakerSchemaExtractor() {

    }

    /**
     * Prints the string-returning DataFaker provider methods as JSON
     * @param args args
     * @throws IOException e
     */
    public static void main(String[] args) throws IOException {
        Faker faker = new Faker();

        Map<String, Object> apiTree = new LinkedHashMap<>();

        for (Method method : Faker.class.getMethods()) {
            if (method.getParameterCount() > 0) continue;
            if (EXCLUDES.contains(method.getName())) continue;

            Class<?> returnType = method.getReturnType();
            if (!AbstractProvider.class.isAssignableFrom(returnType)) continue;

            // A provider whose invocation throws is left out of the output without any message.
            try {
                Object provider = method.invoke(faker);
                if (provider == null) continue;

                apiTree.put(method.getName(), extractProviderApi(provider));
            } catch (Exception ignored) {
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(apiTree);
        System.out.println(json);
    }

    private static Object extractProviderApi(Object provider) {
        List<String> result = new ArrayList<>();

        // getMethods also returns inherited public methods, so String methods declared on provider
        // superclasses are listed too.
        for (Method m : provider.getClass().getMethods()) {
            if (m.getParameterCount() > 0) continue;
            if (EXCLUDES.contains(m.getName())) continue;

            Class<?> rt = m.getReturnType();

            try {
                if (rt == String.class) {
                    result.add(m.getName());
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Applied both to Faker's accessor names and to each provider's method names.
     */
    private static final List<String> EXCLUDES = List.of("toString", "size", "domain", "text");
}
