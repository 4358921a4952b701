/*
 * Holds one AppConfig built lazily from an ArgParser; the parser-taking getInstance must be called
 * first, since the no-argument one throws until then.
 */
package com.pririvo.flowix.server;

public class AppConfigHolder {
    public final AppConfig appConfig;

    private static volatile AppConfigHolder instance;

    private AppConfigHolder(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public static AppConfigHolder getInstance(ArgParser argParser) {
        if (instance == null) {
            synchronized (AppConfigHolder.class) {
                // Rechecked under the lock so racing callers parse only once; parsers passed in
                // later calls are ignored.
                if (instance == null) {
                    instance = new AppConfigHolder(argParser.parse());
                }
            }
        }

        return instance;
    }

    public static AppConfigHolder getInstance() {
        if (instance == null) {
            throw new RuntimeException("instance is null");
        }

        return instance;
    }
}
