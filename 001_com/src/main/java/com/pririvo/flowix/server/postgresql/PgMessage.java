package com.pririvo.flowix.server.postgresql;

import lombok.NonNull;

/**
 * Сообщение протокола
 * @param cmd - символьное значение команды
 * @param body - тело сообщения
 * @param bytes - массив байт, полученных из сокета
 */
public record PgMessage(byte cmd, @NonNull String body, byte[] bytes) {

    /**
     * Вспомогательный метод проверки тела сообщения
     * @return true, если тело сообщения не пустое
     */
    public boolean hasBody() {
        return !body.isEmpty();
    }
}
