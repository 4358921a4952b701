/*
 * Answers a client's connection opening by itself and writes nothing to serverOutput. A message
 * that exactly equals SSL_REQUEST gets only the one-byte SSL_DISCARD reply. Any other message is
 * read as NUL-separated key/value settings after its first 8 bytes. The client then receives
 * AUTHENTICATION_SUCCESS, a run of setting records, BACKEND_KEY_DATA and a ready-for-query record
 * marked "I". Four of those records echo user, application_name, client_encoding and TimeZone from
 * the message, or defaults when a key is absent. concatArrays builds these four and rewrites their
 * length field, while the rest are fixed tables.
 */
package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class AutonomousForwardHandler extends BaseForwardHandler {

    public static final byte[] SSL_REQUEST = new byte[]{0, 0, 0, 8, 4, -46, 22, 47};
    public static final byte SSL_DISCARD = 78;
    /**
     * Each table starts with a type byte and a four-byte length. For tables passed to
     * concatArrays, that length field is overwritten, so only their type byte and the bytes from
     * offset 5 onward are kept.
     */
    public static final byte[] AUTHENTICATION_SUCCESS = new byte[]{82, 0, 0, 0, 8, 0, 0, 0, 0};
    public static final byte[] APPLICATION_NAME = new byte[]{83, 0, 0, 0, 26, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 95, 110, 97, 109, 101, 0};
    public static final byte[] CLIENT_ENCODING = new byte[]{83, 0, 0, 0, 25, 99, 108, 105, 101, 110, 116, 95, 101, 110, 99, 111, 100, 105, 110, 103, 0};
    public static final byte[] DATE_STYLE = new byte[]{83, 0, 0, 0, 23, 68, 97, 116, 101, 83, 116, 121, 108, 101, 0, 73, 83, 79, 44, 32, 77, 68, 89, 0};
    public static final byte[] DEFAULT_TRANSACTION_READ_ONLY = new byte[]{83, 0, 0, 0, 38, 100, 101, 102, 97, 117, 108, 116, 95, 116, 114, 97, 110, 115, 97, 99, 116, 105, 111, 110, 95, 114, 101, 97, 100, 95, 111, 110, 108, 121, 0, 111, 102, 102, 0};
    public static final byte[] IN_HOT_STANDBY = new byte[]{83, 0, 0, 0, 23, 105, 110, 95, 104, 111, 116, 95, 115, 116, 97, 110, 100, 98, 121, 0, 111, 102, 102, 0};
    public static final byte[] INTEGER_DATETIMES = new byte[]{83, 0, 0, 0, 25, 105, 110, 116, 101, 103, 101, 114, 95, 100, 97, 116, 101, 116, 105, 109, 101, 115, 0, 111, 110, 0};
    public static final byte[] INTERVAL_STYLE = new byte[]{83, 0, 0, 0, 27, 73, 110, 116, 101, 114, 118, 97, 108, 83, 116, 121, 108, 101, 0, 112, 111, 115, 116, 103, 114, 101, 115, 0};
    public static final byte[] IS_SUPERUSER_ON = new byte[]{83, 0, 0, 0, 20, 105, 115, 95, 115, 117, 112, 101, 114, 117, 115, 101, 114, 0, 111, 110, 0};
    public static final byte[] SERVER_ENCODING = new byte[]{83, 0, 0, 0, 25, 115, 101, 114, 118, 101, 114, 95, 101, 110, 99, 111, 100, 105, 110, 103, 0, 85, 84, 70, 56, 0};
    public static final byte[] SERVER_VERSION = new byte[]{83, 0, 0, 0, 52, 115, 101, 114, 118, 101, 114, 95, 118, 101, 114, 115, 105, 111, 110, 0, 49, 53, 46, 49, 50, 32, 40, 68, 101, 98, 105, 97, 110, 32, 49, 53, 46, 49, 50, 45, 49, 46, 112, 103, 100, 103, 49, 50, 48, 43, 49, 41, 0};
    public static final byte[] SESSION_AUTHORIZATION = new byte[]{83, 0, 0, 0, 35, 115, 101, 115, 115, 105, 111, 110, 95, 97, 117, 116, 104, 111, 114, 105, 122, 97, 116, 105, 111, 110, 0};
    public static final byte[] STANDARD_CONFORMING_STRINGS = new byte[]{83, 0, 0, 0, 35, 115, 116, 97, 110, 100, 97, 114, 100, 95, 99, 111, 110, 102, 111, 114, 109, 105, 110, 103, 95, 115, 116, 114, 105, 110, 103, 115, 0, 111, 110, 0};
    public static final byte[] TIMEZONE = new byte[]{83, 0, 0, 0, 27, 84, 105, 109, 101, 90, 111, 110, 101, 0};
    public static final byte[] BACKEND_KEY_DATA = new byte[]{75, 0, 0, 0, 12, 0, 0, 1, -108, -12, 32, 14, -27};

    @Override
    public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd) throws IOException {
        // This is a whole-array comparison, so a message with any extra, missing or different byte
        // takes the else branch and is treated as a settings message.
        if (Arrays.equals(cmd.bytes(), SSL_REQUEST)) {
            clientOutput.write(SSL_DISCARD);
            clientOutput.flush();
        } else {
            // The records are written in a fixed order. The writes after parameterStatus's own
            // flush, BACKEND_KEY_DATA included, reach the client when readyForQuery flushes at the
            // end.
            clientOutput.write(AUTHENTICATION_SUCCESS);
            parameterStatus(clientOutput, cmd.bytes());
            clientOutput.write(BACKEND_KEY_DATA);
            readyForQuery(clientOutput, "I");
        }
    }

    private void parameterStatus(OutputStream clientOutput, byte[] clientMsg) throws IOException {

        // Example: after the 8 skipped bytes, "user\0u1\0database\0d1\0\0" splits into
        // ["user","u1","database","d1"], because split drops trailing empty strings. A message
        // shorter than 8 bytes gives a negative length, and the String constructor throws.
        String[] clientArray = new String(clientMsg, 8, clientMsg.length - 8, StandardCharsets.UTF_8).split("\000");
        // Element i*2 becomes a key and i*2+1 its value, and a lone trailing element is dropped by
        // the division. A key that appears twice makes toMap throw IllegalStateException.
        Map<String, String> map = IntStream.range(0, clientArray.length / 2).boxed()
                .collect(Collectors.toMap(i -> clientArray[i * 2], i -> clientArray[i * 2 + 1]));
        String user = map.getOrDefault("user", "postgres");
        String application = map.getOrDefault("application_name", "psql");
        String encoding = map.getOrDefault("client_encoding", "UTF8");
        String timeZone = map.getOrDefault("TimeZone", "Europe/Moscow");

        // The getBytes calls without an argument use the platform default charset.
        byte[] appNameResp = concatArrays(APPLICATION_NAME, application.getBytes());
        byte[] clientEncodingResp = concatArrays(CLIENT_ENCODING, encoding.getBytes());
        byte[] sessionAuthorizationResp = concatArrays(SESSION_AUTHORIZATION, user.getBytes());
        byte[] timezoneResp = concatArrays(TIMEZONE, timeZone.getBytes());

        // Records built from the message and fixed tables are interleaved here, so the client sees
        // them in exactly this sequence.
        clientOutput.write(appNameResp);
        clientOutput.write(clientEncodingResp);

        clientOutput.write(DATE_STYLE);
        clientOutput.write(DEFAULT_TRANSACTION_READ_ONLY);
        clientOutput.write(IN_HOT_STANDBY);
        clientOutput.write(INTEGER_DATETIMES);
        clientOutput.write(INTERVAL_STYLE);
        clientOutput.write(IS_SUPERUSER_ON);
        clientOutput.write(SERVER_ENCODING);
        clientOutput.write(SERVER_VERSION);

        clientOutput.write(sessionAuthorizationResp);

        clientOutput.write(STANDARD_CONFORMING_STRINGS);
        clientOutput.write(timezoneResp);
        clientOutput.flush();
    }

    private byte[] concatArrays(byte[] first, byte[] second) {
        // The extra byte is the value's terminator. Example: a 10-byte prefix with a 3-byte value
        // gives 14 bytes. ByteBuffer writes 13 big-endian into bytes 1 to 4, which counts
        // everything but the type byte.
        byte[] result = new byte[first.length + second.length + 1];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        result[result.length - 1] = 0; // Добавляем нулевой байт в конец
        // message length (everything after the type byte) must match the actual value length
        ByteBuffer.wrap(result, 1, 4).putInt(result.length - 1);

        return result;
    }
}
