package net.belnetec.androidsdk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's ISO-8601 dates, e.g. "2015-03-01T12:30:00.000Z". Null maps to null.
 */
public class DateHelper {
    // SimpleDateFormat is not thread-safe, so each call makes its own.
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date dateFromStringUnsafe(String str) throws ParseException {
        return str == null ? null : format().parse(str);
    }

    /**
     * Text that does not parse is logged and gives null.
     */
    public static Date dateFromString(String str) {
        try {
            return dateFromStringUnsafe(str);
        } catch (ParseException ex) {
            Log.w("Can't parse date '" + str + "'", ex);
            return null;
        }
    }

    public static String stringFromDate(Date date) {
        return date == null ? null : format().format(date);
    }
}
