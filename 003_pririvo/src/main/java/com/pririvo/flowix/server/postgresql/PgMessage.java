/*
 * One message: its type byte, full raw bytes with header, and decoded text or null.
 */
package com.pririvo.flowix.server.postgresql;

import lombok.Data;

@Data
public class PgMessage {
    private byte cmd;
    private String body;
    private byte[] bytes;
}
