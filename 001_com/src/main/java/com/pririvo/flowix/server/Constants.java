/*
 * Holds the usage text for the command-line options and an exit code value as static constants.
 * The private constructor keeps the class from being instantiated.
 */
package com.pririvo.flowix.server;

public final class Constants {
    /**
     * The text block keeps its line breaks and strips the common indentation, so option lines
     * print two spaces in from "Options:".
     */
    public static final String HELP_MESSAGE = """
            Usage: java -jar flowixsql.jar [OPTIONS]
            
            Options:
              -h, --help
                    Show this help message and exit.
            
              --mock-path <path>
                    Path to mocks directory. Default: ./mocks
            
              --trace-path <path>
                    Path to output traces directory. Default: ./traces
            
              -lp <port>
                    Port number for local flowix.sql proxy. Default: 10001
            
              -mp <port>
                    Port number for management server. Default: 7777
            
              -tp <port>
                    Port number for target PostgreSQL server. Default: 5432
            
              -th <host>
                    Hostname of target PostgreSQL server. Default: localhost
            
              -ll <level>
                    Logging level: OFF, SEVERE, INFO (default), FINEST
            """;

    /**
     * The value 0, which by convention signals normal termination.
     */
    public static final int STUB_SERVER_EXIT_CODE = 0;

    private Constants() {
    }
}
