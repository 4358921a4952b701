package com.pririvo.flowix.server.events;

import com.pririvo.flowix.server.stats.WorkspaceInfo;

/**
 * Event sent to the client back to open up a workspace
 *
 * @param workspaceInfo information about the workspace
 */
public record SendWorkspaceInfoEvent(WorkspaceInfo workspaceInfo) implements Event {
}
