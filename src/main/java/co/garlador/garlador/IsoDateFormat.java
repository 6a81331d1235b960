package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class IsoDateFormat extends SimpleDateFormat {
    private static final SimpleDateFormat utcFormat;
    private static SimpleDateFormat offsetFormat;
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<IsoDateFormat> instances;

    static {
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Pattern letter X only parses on newer Android runtimes; older ones throw here.
            offsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
        } catch (IllegalArgumentException e) {
            // The pattern letter X is not supported here; the offset format stays unused.
            offsetFormat = null;
        }

        instances = new ThreadLocal<IsoDateFormat>() {
            @Override
            protected IsoDateFormat initialValue() {
                return createInstance();
            }

            protected IsoDateFormat createInstance() {
                return new IsoDateFormat();
            }
        };
    }

    IsoDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // Formats in the device's default time zone; formatIsoDate then rewrites the offset.
        this.setTimeZone(TimeZone.getDefault());
    }

    @NonNull
    static IsoDateFormat forCurrentThread() {
        return instances.get();
    }

    @Override
    @Nullable
    public Date parse(@NonNull String source, @NonNull ParsePosition pos) {
        // Tries the numeric-offset pattern, then literal Z, then the ISO X offset; all share pos,
        // so a failed attempt leaves it where the next can retry.
        // The two fallback formats are shared by every thread, so each is used under its own lock.
        Date offsetDate = super.parse(source, pos);
        if (offsetDate == null) {
            synchronized (utcFormat) {
                offsetDate = utcFormat.parse(source, pos);
            }
        }
        if (offsetDate == null && offsetFormat != null) {
            synchronized (offsetFormat) {
                offsetDate = offsetFormat.parse(source, pos);
            }
        }
        return offsetDate;
    }

    @NonNull
    final String formatIsoDate(Date date) {
        String dateStr = this.format(date);

        // The pattern ends with an RFC 822 offset like "+0100"; its last four digits tell if it is
        // UTC.
        String offset = dateStr.substring(dateStr.length() - 4, dateStr.length());
        if (offset.equals("0000")) {
            // Example: "...00.000+0000" becomes "...00.000Z".
            return dateStr.substring(0, dateStr.length() - 5) + "Z";
        } else {
            // Example: "...00.000+0130" becomes "...00.000+01:30".
            return dateStr.substring(0, dateStr.length() - 2) + ":" + dateStr.substring(dateStr.length() - 2);
        }
    }
}
