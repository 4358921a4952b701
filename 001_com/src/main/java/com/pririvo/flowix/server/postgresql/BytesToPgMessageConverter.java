/*
 * Builds a PgMessage from one raw protocol message and extracts readable text from the body for a
 * few message types. Other types get an empty body.
 */
package com.pririvo.flowix.server.postgresql;

import java.nio.charset.StandardCharsets;

/**
 * Конвертер массива байт, полученного из потока, в сообщение протокола
 */
public final class BytesToPgMessageConverter {

    private BytesToPgMessageConverter() {

    }

    /**
     * Конвертер массива байт в сообщение pg протокола
     * @param messageType - тип сообщения
     * @param bytes - сообщение, полученное из сокета
     * @return {@link PgMessage}
     */
    public static PgMessage convert(char messageType, byte[] bytes) {
        // Every branch that reads text skips the first 5 bytes of the array: the type byte and the
        // four-byte length.
        String body = switch (messageType) {
            case 'P' -> parsePMessage(bytes);

            case 'E', 'N', 'Q' -> parseStandardMessage(bytes);
            default -> "";
        };
        return new PgMessage((byte) messageType, body, bytes);
    }

    /**
     * Zero bytes that end the fields are replaced by newlines, so each field of E, N or Q shows on
     * its own line. The text uses the default charset.
     */
    private static String parseStandardMessage(byte[] bytes) {
        return new String(bytes, 5, bytes.length - 5).replace('\0', '\n');
    }

    /**
     * The text is taken between the first and second zero bytes of the payload. For example,
     * "s1\0select 1\0…" has zeros at 2 and 11, giving bytes 3 to 10, "select 1", decoded as UTF-8.
     */
    private static String parsePMessage(byte[] bytes) {
        byte[] payload = new byte[bytes.length - 5];
        System.arraycopy(bytes, 5, payload, 0, bytes.length - 5);

        boolean inSqlQuery = false;
        int startIndex = 0;
        int endIndex = 0;

        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == 0 && !inSqlQuery) {
                inSqlQuery = true;
                startIndex = i + 1;
            } else if (payload[i] == 0 && inSqlQuery) {
                endIndex = i;
                break;
            }
        }

        byte[] stringBytes = new byte[endIndex - startIndex];
        System.arraycopy(payload, startIndex, stringBytes, 0, stringBytes.length);

        return new String(stringBytes, StandardCharsets.UTF_8);
    }
}
