/*
 * Gives a readable name for a message type byte, with one table per direction because the same
 * byte differs by direction: 'E' is Execute from the client and ErrorResponse from the server.
 * Unknown bytes give an empty string; both tables feed only log lines.
 */
package com.pririvo.flowix.server.postgresql;

public class Message {

    public static String getMessageF(char cmd) {
        return switch (cmd) {
            case 'B' -> "Bind";
            case 'D' -> "Describe";
            case 'E' -> "Execute";
            case 'P' -> "Parse";
            case 'Q' -> "Query";
            case 'S' -> "Sync";
            case 'X' -> "Terminate";
            // '>' and ')' are not wire types; the mock service substitutes them for cancel
            // requests and pg_cancel_backend queries.
            case '>' -> "CancelRequest";
            case ')' -> "CancelRequest (pg_cancel_backend)";
            default -> "";
        };
    }
    public static String getMessageB(char cmd) {
        return switch (cmd) {
            case 'K' -> "BackendKeyData";
            case 'T' -> "RowDescription";
            case 'D' -> "DataRow";
            case 'C' -> "CommandComplete";
            case 'Z' -> "ReadyForQuery";
            case 'E' -> "ErrorResponse";
            case 'N' -> "NoticeResponse";
            case 'R' -> "AuthenticationXXX";
            case 'S' -> "ParameterStatus";
            case '1' -> "ParseComplete";
            case '2' -> "BindComplete";
            case 'n' -> "NoData";
            default -> "";
        };
    }
}
