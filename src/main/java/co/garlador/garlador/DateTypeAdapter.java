/*
 * Converts java.util.Date values to and from JSON strings for Gson. Serializing writes the first
 * (US-locale) format. Deserializing tries the second (default-locale) format, then the first, then
 * ISO 8601. It then narrows the result to Date, Timestamp or java.sql.Date as requested. Both
 * formats are only used inside a lock on the second format, because java.text.DateFormat instances
 * are not thread-safe.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
    private final DateFormat primaryFormat;
    private final DateFormat secondaryFormat;

    DateTypeAdapter() {
        // Uses MEDIUM date and time styles, once for the US locale and once for the device's
        // default locale.
        this(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US), DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM));
    }

    DateTypeAdapter(String datePattern) {
        // Both formats share the pattern and differ only in locale, so month and day names can be
        // read in either language.
        this(new SimpleDateFormat(datePattern, Locale.US), new SimpleDateFormat(datePattern));
    }

    public DateTypeAdapter(int style, int timeStyle) {
        this(DateFormat.getDateTimeInstance(style, timeStyle, Locale.US), DateFormat.getDateTimeInstance(style, timeStyle));
    }

    /**
     * The first format is used for output and as the second parse attempt; the second format is
     * the first parse attempt.
     */
    DateTypeAdapter(DateFormat primary, DateFormat secondary) {
        this.primaryFormat = primary;
        this.secondaryFormat = secondary;
    }

    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        synchronized (this.secondaryFormat) {
            String dateFormatAsString = this.primaryFormat.format(src);
            return new JsonPrimitive(dateFormatAsString);
        }
    }

    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Objects, arrays and JsonNull are rejected here; only primitives reach parseDate.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The date should be a string value");
        }

        Date date = this.parseDate(json);
        if (typeOfT == Date.class) {
            return date;
        }
        // SQL types are rebuilt from the epoch milliseconds, so they keep the parsed instant.
        if (typeOfT == Timestamp.class) {
            return new Timestamp(date.getTime());
        }
        if (typeOfT == java.sql.Date.class) {
            return new java.sql.Date(date.getTime());
        }
        // Any other target type fails with IllegalArgumentException rather than a
        // JsonParseException.
        throw new IllegalArgumentException(this.getClass() + " cannot deserialize to " + typeOfT);
    }

    private Date parseDate(JsonElement json) {
        synchronized(this.secondaryFormat) {
            Date date;
            // Try the locale-default format first
            try {
                // DateFormat.parse(String) need not consume the whole text, so a string that
                // starts with a valid date is accepted even with trailing text.
                date = this.secondaryFormat.parse(json.getAsString());
                return date;
            } catch (ParseException secondaryFormatFailed) {
                // Then try the US-locale format
                try {
                    date = this.primaryFormat.parse(json.getAsString());
                    return date;
                } catch (ParseException primaryFormatFailed) {
                    // Finally fall back to ISO 8601
                    try {
                        // Parsing starts at the first character; if ISO 8601 also fails, the raw
                        // string is carried in the JsonSyntaxException.
                        date = ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
                    } catch (ParseException e) {
                        throw new JsonSyntaxException(json.getAsString(), e);
                    }
                }
            }
            return date;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(DateTypeAdapter.class.getSimpleName());
        // Names the second format's class, e.g. "DateTypeAdapter(SimpleDateFormat)".
        builder.append('(').append(this.secondaryFormat.getClass().getSimpleName()).append(')');
        return builder.toString();
    }
}
