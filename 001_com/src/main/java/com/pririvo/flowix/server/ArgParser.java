/*
 * Turns command-line tokens of the form key or key=value into an AppConfig. parse first collects
 * recognised tokens into a map keyed by the Arg enum. Each AppConfig field is then read from that
 * map through a typed helper, which falls back to the Arg's default when the key is absent or its
 * value is unusable. A token without '=' is stored as "true", which is how boolean flags are
 * switched on. Unusable values are logged and replaced rather than rejected.
 */
package com.pririvo.flowix.server;

import com.pririvo.flowix.server.fs.FSUtils;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

import static com.pririvo.flowix.server.ArgParser.Arg.*;

/**
 * Command-line arguments parser
 */
@RequiredArgsConstructor
public final class ArgParser {
    private static final Logger LOGGER = Logger.getLogger(ArgParser.class.getName());
    private final String[] args;

    /**
     * Analyze all params and set defaults if needed
     *
     * @return defaulted configuration object
     */
    public AppConfig parse() {
        Map<Arg, String> arguments = new HashMap<>(args.length);

        for (String arg : args) {
            // Splitting on every '=' uses only the first two pieces, so "-th=a=b" gives key "-th"
            // and value "a". Trailing empty pieces are dropped, so "-lp=" gives just ["-lp"].
            String[] pair = arg.split("=");
            String key = pair[0];
            // A bare key such as "--autonomous" maps to "true". For "-lp=" this same "true" later
            // fails integer parsing, and the default port 10001 is used.
            String value = pair.length == 1 ? "true" : pair[1];

            // A repeated key overwrites the earlier value in the map, so the last occurrence wins.
            if (key.equals(LOCAL_PORT.key)) {
                arguments.put(LOCAL_PORT, value);
            } else if (key.equals(TARGET_PORT.key)) {
                arguments.put(TARGET_PORT, value);
            } else if (key.equals(MANAGE_PORT.key)) {
                arguments.put(MANAGE_PORT, value);
            } else if (key.equals(TARGET_HOST.key)) {
                // The value is checked only by wrapping it in a tcp URI and reading its host, but
                // the original text is what gets stored. For example, "db:5433" passes as host
                // "db" and is kept as "db:5433".
                String host = URI.create("tcp://" + value).getHost();
                // getHost returns null when the authority is not a valid server name, for example
                // "db_1". In that case "localhost" is stored instead.
                if (host == null) {
                    LOGGER.severe(String.format("Unknown host %s. The default value %s will be used", value, TARGET_HOST.defaultVal));
                    value = TARGET_HOST.defaultVal.toString();
                }

                arguments.put(TARGET_HOST, value);
            } else if (key.equals(MOCK_PATH.key)) {
                arguments.put(MOCK_PATH, value);
            } else if (key.equals(LOG_PATH.key)) {
                arguments.put(LOG_PATH, value);
            } else if (key.equals(FILTERS.key)) {
                arguments.put(FILTERS, value);
            } else if (key.equals(LOG_LEVEL.key)) {
                arguments.put(LOG_LEVEL, value);
            } else if (key.equals(DISABLE_FORCE_EXIT.key)) {
                arguments.put(DISABLE_FORCE_EXIT, value);
            } else if (key.equals(ENABLE_STATISTICS.key)) {
                arguments.put(ENABLE_STATISTICS, value);
            } else if (key.equals(ENVIRONMENT.key)) {
                arguments.put(ENVIRONMENT, value);
            } else if (key.equals(AUTONOMOUS_MODE.key)) {
                arguments.put(AUTONOMOUS_MODE, value);
            } else {
                // Unknown keys, including "-help" (which this chain does not handle), are only
                // logged and otherwise ignored.
                LOGGER.warning(String.format("Unknown CL attribute %s", key));
            }
        }

        // An absent boolean flag reaches Boolean.parseBoolean as null and gives false. Only
        // "true", ignoring case, gives true, so "--autonomous=yes" is false.
        return new AppConfig(
                getIntArgOrDefault(LOCAL_PORT, arguments),
                getIntArgOrDefault(TARGET_PORT, arguments),
                getIntArgOrDefault(MANAGE_PORT, arguments),
                getStringArgOrDefault(TARGET_HOST, arguments),
                getStringArgOrDefault(MOCK_PATH, arguments),
                getStringArgOrDefault(LOG_PATH, arguments),
                getList(FILTERS, arguments),
                getLogLevel(arguments.get(LOG_LEVEL)),
                Boolean.parseBoolean(arguments.get(DISABLE_FORCE_EXIT)),
                Boolean.parseBoolean(arguments.get(ENABLE_STATISTICS)),
                getStringArgOrDefault(ENVIRONMENT, arguments),
                Boolean.parseBoolean(arguments.get(AUTONOMOUS_MODE))
        );
    }

    /**
     * Check help argument
     *
     * @return true if CL args contain help argument
     */
    public boolean containsHelp() {
        return Arrays.stream(args).anyMatch(arg -> arg.equals(HELP.key));
    }

    /**
     * The casts assume an Integer default, which holds for the three port args this is called
     * with. Any integer is returned as is, e.g. "-lp=70000" gives 70000. Only unparsable text such
     * as "abc", or the flag value "true", falls back to the default.
     */
    private int getIntArgOrDefault(Arg arg, Map<Arg, String> arguments) {
        if (!arguments.containsKey(arg)) {
            return (int) arg.defaultVal;
        }

        String value = arguments.get(arg);
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            LOGGER.severe(String.format("Unknown argument value %s. Default value %s will be used", value, arg.defaultVal));
            return (int) arg.defaultVal;
        }
    }

    private String getStringArgOrDefault(Arg arg, Map<Arg, String> arguments) {
        if (!arguments.containsKey(arg)) {
            return (String) arg.defaultVal;
        }
        return arguments.get(arg);
    }

    /**
     * Only these four exact upper-case names map to a level. Values such as "info" or "WARNING"
     * are logged and replaced by the INFO default.
     */
    private Level getLogLevel(String arg) {
        if (arg == null) {
            return (Level) LOG_LEVEL.defaultVal;
        }
        return switch (arg) {
            case "SEVERE" -> Level.SEVERE;
            case "INFO" -> Level.INFO;
            case "FINEST" -> Level.FINEST;
            case "OFF" -> Level.OFF;
            default -> {
                LOGGER.severe("Unknown log level " + arg);
                yield (Level) LOG_LEVEL.defaultVal;
            }
        };
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b", and a bare "-filters" gives
     * the single entry "true". An absent key gives an empty list. Stream.toList returns an
     * unmodifiable list.
     */
    private List<String> getList(Arg arg, Map<Arg, String> arguments) {
        return arguments.containsKey(arg) ?
                Arrays.stream(arguments.get(arg).split(",")).toList() :
                Collections.emptyList();
    }

    /**
     * Available CL arguments
     */
    @RequiredArgsConstructor
    public enum Arg {
        /**
         * Each constant pairs the command-line key with its default. The default's runtime type
         * (Integer, String, Level, Boolean or null) must match the cast in the helper that reads
         * it.
         */
        LOCAL_PORT("-lp", 10001),
        TARGET_PORT("-tp", 5432),
        MANAGE_PORT("-mp", 7777),
        TARGET_HOST("-th", "localhost"),
        /**
         * Default paths are computed from the working directory when Arg is first initialised. An
         * unchecked failure there makes the whole enum fail to initialise.
         */
        MOCK_PATH("--mock-path", getDefaultPath("mocks")),
        LOG_PATH("--trace-path", getDefaultPath("traces")),
        /**
         * HELP and FILTERS have no default. HELP is read only by containsHelp, and FILTERS falls
         * back to an empty list in getList.
         */
        HELP("-help", null),
        FILTERS("-filters", null),
        LOG_LEVEL("-ll", Level.INFO),
        DISABLE_FORCE_EXIT("--disable-force-exit", false),
        ENABLE_STATISTICS("--enable-statistics", false),
        ENVIRONMENT("-env", "production"),
        AUTONOMOUS_MODE("--autonomous", false);
        final String key;
        final Object defaultVal;

        private static String getDefaultPath(String name) {
            Path workingDir = FSUtils.getWorkingDir();
            Path path = workingDir.resolve(Paths.get(name));
            return path.toString();
        }
    }
}
