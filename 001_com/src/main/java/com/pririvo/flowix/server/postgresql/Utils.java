package com.pririvo.flowix.server.postgresql;

import com.pririvo.flowix.server.fs.AppMapper;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public final class Utils {
  private Utils() {
  }

  /**
   * Bytes to hex string.
   *
   * @param bytes byte array
   * @param length length to read
   * @param separator when null or empty, three characters per byte are used (hex digits and a space)
   * @return string with hex bytes
   */
  public static String bytesToHex(byte[] bytes, int length, final String separator) {
    int byteLen = 2;
    if (separator == null || separator.isEmpty()) {
      byteLen += 1;
    }
    char[] hexChars = new char[length * byteLen];
    for (int j = 0; j < length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * byteLen] = HEX_ARRAY[v >>> 4];
      hexChars[j * byteLen + 1] = HEX_ARRAY[v & 0x0F];
      if (byteLen == 3) {
        hexChars[j * byteLen + 2] = ' ';
      }
    }
    return new String(hexChars);
  }

  /**
   * Bytes to hex string.
   *
   * @param bytes byte array
   * @param length length to read
   * @return string with hex bytes
   */
  public static String bytesToHex(byte[] bytes, int length) {
    return bytesToHex(bytes, length, null);
  }

  /**
   * SQL command prefixes excluded from recording.
   *
   * @return array of sql commands
   */
  public static String[] tracingExcludes() {
    return new String[]{
        "BEGIN",
        "START TRANSACTION",
        "COMMIT",
        "ROLLBACK",
        "SAVEPOINT",
        "RELEASE SAVEPOINT",
        "ROLLBACK TO SAVEPOINT",
        "SET TRANSACTION",
        "SET SESSION CHARACTERISTICS",
        "DISCARD",
        "DEALLOCATE", "CLOSE",
        "PREPARE",
        "EXECUTE",
        "DECLARE",
        "FETCH",
        "MOVE",
        "LISTEN",
        "NOTIFY",
        "UNLISTEN",
        "CHECKPOINT",
        "VACUUM",
        "ANALYZE", "EXPLAIN", "LOCK",
    };
  }

  /**
   * Exclusions for autonomous (offline) mode.
   *
   * @return collection of sql commands
   */
  public static Set<String> autonomousExclusions() {
    HashSet<String> exclusions = new HashSet<>(Arrays.asList(tracingExcludes()));
    exclusions.add("SET");
    return exclusions;
  }

  /**
   * Returns an error when the tested oid is not among the allowed ones.
   *
   * @param test test oid
   * @param allowed allowed oids
   * @return Optional of IllegalStateException
   */
  public static Optional<IllegalStateException> errorForUnsupportedOid(Oid test, Oid... allowed) {
    if (Arrays.stream(allowed).noneMatch(o -> o.equals(test))) {
      return Optional.of(new IllegalStateException("Unsupported oid"));
    }
    return Optional.empty();
  }

  public static void errorOnUnsupportedOid(Oid test, Oid... allowed) {
    errorForUnsupportedOid(test, allowed).ifPresent(e -> {throw e;});
  }

  public static <T> String asJson(T data) throws JsonProcessingException {
    return new AppMapper().serialize(data);
  }

  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

}
