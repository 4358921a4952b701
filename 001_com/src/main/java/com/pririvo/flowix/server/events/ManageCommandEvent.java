package com.pririvo.flowix.server.events;

import com.pririvo.flowix.server.manage.ManageCommand;

/**
 * Event sent for detailing the next management command
 *
 * @param manageCommand the management command
 */
public record ManageCommandEvent(ManageCommand manageCommand) implements Event {
}
