/*
 * Starts the program by passing the raw command-line arguments to a new SocketProxy's start
 * method.
 */
package com.pririvo.flowix.server;

import java.io.IOException;

/**
 * Main entry point
 */
public final class App {
    private App() {
    }

    public static void main(String[] args) throws IOException {
        new SocketProxy().start(args);
    }
}
