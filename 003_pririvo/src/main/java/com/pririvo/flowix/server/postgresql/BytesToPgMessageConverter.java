/*
 * Wraps one raw PostgreSQL protocol message, header included, in a PgMessage and decodes readable
 * text for simple queries, Parse messages, and error or notice responses. Each parser skips the
 * five header bytes (type byte plus four-byte length). When no text comes out, the body stays
 * null, which is how callers tell decoded messages from the others.
 */
package com.pririvo.flowix.server.postgresql;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

public class BytesToPgMessageConverter {

    /**
     * bytes must start with the type byte, so offsets 0 to 4 are the header; the raw bytes are
     * kept for every type.
     */
    public static PgMessage convert(char messageType, @NonNull byte[] bytes) {
        PgMessage pgMessage = new PgMessage();
        pgMessage.setCmd((byte) messageType);
        pgMessage.setBytes(bytes);

        String msg = switch (messageType) {
            case 'Q' -> parseQMessage(bytes);
            case 'P' -> parsePMessage(bytes);
            case 'E' -> parseBackEMessage(bytes);
            case 'N' -> parseBackNMessage(bytes);
            default -> "";
        };

        if (!msg.isEmpty()) {
            pgMessage.setBody(msg);
        }

        return pgMessage;
    }


    private static String parseQMessage(byte[] bytes) {
        return new String(bytes, 5, bytes.length - 5);
    }

    private static String parseBackEMessage(byte[] bytes) {
        String ret = new String(bytes, 5, bytes.length - 5);
        // Error and notice fields are null-terminated, so each field ends up on its own line.
        ret = ret.replace('\0', '\n');

        return ret;
    }
    private static String parseBackNMessage(byte[] bytes) {
        String ret = new String(bytes, 5, bytes.length - 5);
        ret = ret.replace('\0', '\n');

        return ret;
    }

    private static String parsePMessage(byte[] bytes) {
        byte[] payload = new byte[bytes.length - 5];
        System.arraycopy(bytes, 5, payload, 0, bytes.length - 5);

        boolean inSqlQuery = false;
        int startIndex = 0;
        int endIndex = 0;
        // The Parse payload is a null-terminated statement name followed by the null-terminated
        // query. For an unnamed statement, the zero at index 0 sets start to 1, and the query's
        // terminator sets the end.
        for (int i = 0; i < payload.length; ++i) {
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
