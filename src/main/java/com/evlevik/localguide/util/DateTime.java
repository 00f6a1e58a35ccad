/*
 * Turns an RFC 3339 text into milliseconds since the epoch and keeps them. parseDateTime matches
 * the whole string against RFC3339 and sets the wall-clock fields in a UTC calendar. It then adds
 * the fraction's milliseconds and removes the zone offset, and getValue returns the result.
 */
package com.evlevik.localguide.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 3339 date-time as the calendar feeds write it, e.g. 2014-03-04T19:00:00.000-06:00.
 */
public class DateTime {

    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(?:([Zz])|([+-])(\\d{2}):(\\d{2}))");

    private final long value;

    private DateTime(long value) {
        this.value = value;
    }

    /**
     * Seconds and a Z or +-hh:mm offset are required, a fraction is optional. A bare date such as
     * 2014-03-04 throws NumberFormatException.
     */
    public static DateTime parseDateTime(String str) {
        Matcher m = RFC3339.matcher(str);
        if (!m.matches()) {
            throw new NumberFormatException("Invalid date/time format: " + str);
        }
        // The calendar is in UTC and cleared so that fields set() leaves alone, such as
        // milliseconds, are zero rather than the current time. The text's months start at 1 and
        // GregorianCalendar's at 0, hence the minus one.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long millis = calendar.getTimeInMillis();
        if (m.group(7) != null) {
            // Only three fraction digits count, padded on the right: ".5" gives 500 ms and
            // ".123456" gives 123.
            millis += Integer.parseInt((m.group(7) + "00").substring(0, 3));
        }
        if (m.group(8) == null) {
            int offsetMinutes = Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11));
            // UTC is local time minus the offset. For -06:00, offsetMinutes is 360 and the sign is
            // -1, so 21,600,000 ms are added and 19:00 becomes 01:00 the next day.
            millis -= ("-".equals(m.group(9)) ? -1 : 1) * offsetMinutes * 60000L;
        }
        return new DateTime(millis);
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getValue() {
        return value;
    }
}
