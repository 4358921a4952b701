/*
 * Maps the console inputs Q, L and l to commands; the match is case-sensitive, so L and l differ.
 */
package com.pririvo.flowix.server.manage;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public enum ManageCommand {
    QUIT_CMD("Q"),
    LOG_CMD("L"),
    LOG_STOP_CMD("l");

    private final String command;

    /**
     * This field is mutable on a shared enum constant, so a value set through one reference is
     * seen by every user.
     */
    private String data;

    ManageCommand(final String command) {
        this.command = command;
    }

    public static ManageCommand fromCommand(final String command) {
        return switch (command) {
            case "Q" -> QUIT_CMD;
            case "L" -> LOG_CMD;
            case "l" -> LOG_STOP_CMD;

            // An unmatched string returns null instead of throwing, but a null argument throws
            // NullPointerException.
            default -> null;
        };
    }
}
