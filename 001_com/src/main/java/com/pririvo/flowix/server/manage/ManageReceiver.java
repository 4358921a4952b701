/*
 * Reads framed management commands from a stream until it ends and publishes each known one on the
 * EventBus. Each frame is a five-byte header, a command character and a four-byte payload length,
 * followed by that many payload bytes. The payload is stored on the ManageCommand constant before
 * a ManageCommandEvent carries that constant onward.
 */
package com.pririvo.flowix.server.manage;

import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.ManageCommandEvent;
import org.postgresql.util.ByteConverter;

import java.io.InputStream;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * Класс для обработки команды для управления сервером Флоукс
 */
@RequiredArgsConstructor
public final class ManageReceiver {

    private static final Logger LOGGER = Logger.getLogger(ManageReceiver.class.getName());

    private final EventBus eventBus;

    /**
     * Partial reads are common on sockets, so the header is filled across several reads. For
     * example, reads of 3 and then 2 bytes leave position 3 with 2 to read, and then reach 3+2=5,
     * which completes the header.
     */
    public void receivedManageData(InputStream inputStream) {
        byte[] header = new byte[5];
        String data = null;
        int bytesToRead = header.length;
        int bytesReadPosition = 0;
        try {
            int bytesRead;
            while ((bytesRead = inputStream.read(header, bytesReadPosition, bytesToRead)) != -1) {
                if (bytesReadPosition + bytesRead < header.length) {
                    bytesReadPosition += bytesRead;
                    bytesToRead -= bytesRead;
                } else {
                    // header complete, the next read starts a new header
                    bytesReadPosition = 0;
                    bytesToRead = header.length;
                    char cmd = (char) header[0];
                    // Bytes 1 to 4 of the header are read as one integer, the number of payload
                    // bytes that follow.
                    int cmdDataLength = ByteConverter.int4(header, 1);
                    LOGGER.finest(() -> "<-- ");
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.finest(String.format("header received cmd: %s, length: %d", cmd, cmdDataLength));
                    }
                    ManageCommand manageCommand = ManageCommand.fromCommand(cmd);
                    if (manageCommand == null) {
                        LOGGER.severe(String.format("command %s not allowed, skipped", cmd));
                        continue;
                    }
                    // The data is reset because the enum constant keeps data from earlier
                    // commands. Without the reset, a command with no payload would carry the
                    // previous payload.
                    data = null;
                    if (cmdDataLength > 0) {
                        byte[] dataBytes = inputStream.readNBytes(cmdDataLength);
                        // The text is decoded with the platform default charset. readNBytes may
                        // return fewer bytes if the stream ends early.
                        data = new String(dataBytes, 0, dataBytes.length);
                    }
                    manageCommand.setData(data);
                    eventBus.publish(new ManageCommandEvent(manageCommand));
                }
            }
        } catch (SocketException e) {
            // A socket failure ends the loop and logs only its message. Other exceptions are
            // logged with their stack trace.
            LOGGER.severe(e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

}
