/*
 * Turns a parsed console command into an event on the shared EventBus: Q publishes a quit event, L
 * starts logging and l stops it.
 */
package com.pririvo.flowix.server.manage;

import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.LogStartEvent;
import com.pririvo.flowix.server.events.LogStopEvent;
import com.pririvo.flowix.server.events.QuitEvent;

import java.util.logging.Logger;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CommandHandler {

    private final static Logger LOGGER = Logger.getLogger(CommandHandler.class.getName());

    private final EventBus eventBus;

    /**
     * The command must be non-null, because getCommand in the log line would throw
     * NullPointerException; since fromCommand returns null for unknown input, callers have to
     * filter that out first.
     */
    public void handle(ManageCommand command) {
        LOGGER.info(String.format("executing command: %s", command.getCommand()));

        // There is no default branch, so an enum constant added later would be logged but publish
        // nothing.
        switch (command) {
            case QUIT_CMD:
                LOGGER.info("command: Q - exit");
                eventBus.publish(new QuitEvent());
                break;
            case LOG_CMD:
                LOGGER.info("command: L - log");
                eventBus.publish(new LogStartEvent());
                break;
            case LOG_STOP_CMD:
                LOGGER.info("command: l - log stop");
                eventBus.publish(new LogStopEvent());
                break;
        }
    }
}
