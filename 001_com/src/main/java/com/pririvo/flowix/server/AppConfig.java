/*
 * Carries the proxy settings that ArgParser.parse builds from command-line tokens, with defaults
 * already substituted for missing or unusable values.
 */
package com.pririvo.flowix.server;

import java.util.List;
import java.util.logging.Level;

/**
 * Parameter object to store proxy configuration
 */
public record AppConfig(int LOCAL_PORT,
                        int TARGET_PORT,
                        int MANAGE_PORT,
                        String TARGET_HOST,
                        String MOCK_PATH,
                        String LOG_PATH,
                        List<String> FILTERS,
                        Level LOG_LEVEL,
                        boolean DISABLE_FORCE_EXIT,
                        boolean ENABLE_STATISTICS,
                        String ENVIRONMENT,
                        boolean AUTONOMOUS_MODE) {
    /**
     * Renders a multi-line summary that starts with a blank line. The arguments must follow the
     * placeholder order, so TARGET_HOST and TARGET_PORT fill the DB labels first and LOCAL_PORT is
     * shown as the proxy port. FILTERS is not included.
     */
    @Override
    public String toString() {
        return String.format("""
                        
                        DB host: %s
                        DB port: %d
                        Proxy port: %d
                        Management port: %d
                        Mocks path: %s
                        Traces path: %s
                        Logging level: %s
                        Autonomous mode: %s
                        Disable force exit: %s
                        Enable statistic: %s
                        Environment: %s
                        """,
                TARGET_HOST,
                TARGET_PORT,
                LOCAL_PORT,
                MANAGE_PORT,
                MOCK_PATH,
                LOG_PATH,
                LOG_LEVEL,
                AUTONOMOUS_MODE,
                DISABLE_FORCE_EXIT,
                ENABLE_STATISTICS,
                ENVIRONMENT
        );
    }
}
