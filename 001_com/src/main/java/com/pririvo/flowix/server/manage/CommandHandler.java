/*
 * Turns one management command into an event on the shared EventBus. A command with no payload
 * maps straight to its event; the two commands with a payload first read the command's data string
 * through AppMapper into a file name or a WorkspaceInfo. The event is published only if that parse
 * succeeds. The command's data must be set before handle is called, because it is read from the
 * enum constant itself.
 */
package com.pririvo.flowix.server.manage;

import com.pririvo.flowix.server.events.DataGenEvent;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.LogStartEvent;
import com.pririvo.flowix.server.events.LogStopEvent;
import com.pririvo.flowix.server.events.QuitEvent;
import com.pririvo.flowix.server.events.SendWorkspaceInfoEvent;
import com.pririvo.flowix.server.fs.AppMapper;
import com.pririvo.flowix.server.stats.WorkspaceInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CommandHandler {
    private static final Logger LOGGER = Logger.getLogger(CommandHandler.class.getName());

    private final EventBus eventBus;
    private final AppMapper mapper = new AppMapper();

    /**
     * Every path logs the command character before dispatch and its description after, so an event
     * that fails or returns early still leaves the first log line.
     */
    public void handle(ManageCommand command) {
        LOGGER.info(String.format("executing command: %s", command.getCommand()));
        switch (command) {
            case QUIT_CMD -> eventBus.publish(new QuitEvent());
            case LOG_CMD -> eventBus.publish(new LogStartEvent());
            case LOG_STOP_CMD -> eventBus.publish(new LogStopEvent());
            // The data is parsed as a JSON string holding a path, and the event is published only
            // when the file exists at that moment. A missing file or bad data is dropped without
            // an event.
            case GENERATE_DATA -> {
                String fileName = parseJson(command, String.class);
                if (fileName != null) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        eventBus.publish(new DataGenEvent(file));
                    }
                }
            }
            case SEND_WORKSPACE_INFO -> {
                WorkspaceInfo workspaceInfo = parseJson(command, WorkspaceInfo.class);
                if (workspaceInfo != null) {
                    eventBus.publish(new SendWorkspaceInfoEvent(workspaceInfo));
                }
            }
            default -> LOGGER.severe("Unknown command " + command);
        }
        LOGGER.info(String.format("executing command: %s - %s", command.getCommand(), command.getDescription()));
    }

    /**
     * Returns null when AppMapper throws JsonProcessingException, after logging the raw data, so
     * callers check for null rather than catching.
     */
    private <T> T parseJson(ManageCommand command, Class<T> cl) {
        T obj = null;
        try {
            obj = mapper.parse(command.getData(), cl);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.SEVERE, String.format("Incorrect data: %s for command: %s, \n %s", command.getData(), command.getCommand(), e.getMessage()));
        }
        return obj;
    }
}
