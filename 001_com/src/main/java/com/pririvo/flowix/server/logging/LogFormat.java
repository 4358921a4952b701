/*
 * Formats a log record as a line of date, time with milliseconds, level, logger name and message,
 * then the stack trace of any attached throwable.
 */
package com.pririvo.flowix.server.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class LogFormat extends Formatter {
    @Override
    public String format(LogRecord record) {
        StringWriter writer = new StringWriter();
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(new PrintWriter(writer));
        }

        return String.format("[%1$tF %1$tT:%2$d] [%3$s] [%4$s]  %5$s%n %6$s",
                record.getMillis(),
                record.getInstant().getNano()/1000000,
                record.getLevel(),
                record.getLoggerName(),
                record.getMessage(),
                writer
        );
    }
}
