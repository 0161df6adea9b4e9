// Stand-in for the host platform's logger.
package org.jkiss.dbeaver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Log {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final boolean DEBUG = Boolean.getBoolean("stubs.log.debug");

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void debug(Object message) {
        debug(message, null);
    }

    public void debug(Object message, Throwable t) {
        if (DEBUG) {
            write("DEBUG", message, t);
        }
    }

    public void info(Object message) {
        write("INFO", message, null);
    }

    public void warn(Object message) {
        write("WARN", message, null);
    }

    public void warn(Object message, Throwable t) {
        write("WARN", message, t);
    }

    public void error(Object message) {
        write("ERROR", message, null);
    }

    public void error(Object message, Throwable t) {
        write("ERROR", message, t);
    }

    private void write(String level, Object message, Throwable t) {
        if (message instanceof Throwable mt && t == null) {
            t = mt;
        }
        StringBuilder text = new StringBuilder();
        text.append(LocalDateTime.now().format(TIME_FORMAT)).append(' ').append(level).append(' ')
            .append(name).append(" - ").append(message);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            text.append(System.lineSeparator()).append(trace);
        }
        synchronized (System.err) {
            System.err.println(text);
        }
    }
}
