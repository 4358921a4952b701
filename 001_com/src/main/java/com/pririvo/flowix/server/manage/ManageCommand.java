/*
 * Lists the management commands, each with the single character that stands for it on the wire and
 * a readable description. Each constant also carries a mutable data string that the receiver fills
 * before publishing the command.
 */
package com.pririvo.flowix.server.manage;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor
public enum ManageCommand {

    QUIT_CMD('Q', "exit"),
    LOG_CMD('L', "start tracing"),
    LOG_STOP_CMD('l', "stop tracing"),
    GENERATE_DATA('G', "generate data"),
    SEND_WORKSPACE_INFO('W', "send workspace info");

    @Getter
    private final char command;

    @Getter
    private final String description;

    @Getter
    @Setter
    private String data;

    /**
     * The match is case-sensitive, so 'L' starts tracing and 'l' stops it. Any other character
     * gives null, which callers must check.
     */
    public static ManageCommand fromCommand(char c) {
        return switch (c) {
            case 'Q' -> QUIT_CMD;
            case 'L' -> LOG_CMD;
            case 'l' -> LOG_STOP_CMD;
            case 'G' -> GENERATE_DATA;
            case 'W' -> SEND_WORKSPACE_INFO;
            default -> null;
        };
    }

}
