// Stand-in for the host platform's duration formatter.
package org.jkiss.dbeaver.utils;

import java.time.Duration;

public class DurationFormatter {

    public static String format(Duration duration, DurationFormat format) {
        long days = duration.toDays();
        int hours = duration.toHoursPart();
        int minutes = duration.toMinutesPart();
        int seconds = duration.toSecondsPart();
        return switch (format) {
            case SHORT -> String.format("%02d:%02d:%02d", days * 24 + hours, minutes, seconds);
            case MEDIUM -> (days > 0 ? days + "d " : "") + (days > 0 || hours > 0 ? hours + "h " : "")
                + (days > 0 || hours > 0 || minutes > 0 ? minutes + "m " : "") + seconds + "s";
            case LONG -> days + " days " + hours + " hours " + minutes + " minutes " + seconds + " seconds";
        };
    }
}
