/*
 * Maps message type characters to readable message names for logs. Unknown characters give an
 * empty string.
 */
package com.pririvo.flowix.server.postgresql;

/**
 * Класс-холдер для протокола Постгрес
 */
public final class Message {

    private Message() {

    }

    /**
     * Возвращает сообщение от фронтенда
     * @param cmd - символьное представление
     */
    public static String getMessageF(char cmd) {
        // Frontend and backend are split into two methods because the same letter means different
        // messages in each direction. For example, 'D' is Describe here but DataRow from the
        // backend, and 'S' is Sync here but ParameterStatus there.
        return switch (cmd) {
            case 'B' -> "Bind";
            case 'D' -> "Describe";
            case 'E' -> "Execute";
            case 'P' -> "Parse";
            case 'Q' -> "Query";
            case 'S' -> "Sync";
            case 'X' -> "Terminate";
            case ')' -> "CancelRequest (pg_cancel_backend)";
            case '>' -> "CancelRequest";
            default -> "";
        };
    }

    /**
     * Возвращает сообщение от бэкэнда
     * @param cmd - символьное представление
     */
    public static String getMessageB(char cmd) {
        // 'R' covers a family of authentication messages, so the name is generic.
        return switch (cmd) {
            case 'R' -> "AuthenticationXXX";
            case 'S' -> "ParameterStatus";
            case 'K' -> "BackendKeyData";
            case '2' -> "BindComplete";
            case 'T' -> "RowDescription";
            case 'D' -> "DataRow";
            case 'C' -> "CommandComplete";
            case 'Z' -> "ReadyForQuery";
            case 'N' -> "NoticeResponse";
            case 'n' -> "NoData";
            case 'E' -> "ErrorResponse";
            case '1' -> "ParseComplete";
            default -> "";
        };
    }
}
