package hk.ralteto.schoolinkdev.helpers;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {
    /**
     * Formatter for course dates, "dd MMM yyyy" in English
     * @return Formatter
     */
    public static DateTimeFormatter getCourseDateFormatter() {
        // The English locale keeps month abbreviations the same whatever the device language is.
        return DateTimeFormat.forPattern("dd MMM yyyy").withLocale(Locale.ENGLISH);
    }


    /**
     * Parse the string of formattedDateString to a zoned DateTime object
     * "yyyy-MM-dd HH:mm:ss"
     * @param formattedDateString
     * @return DateTime
     */
    public static DateTime getFormattedDateTime(String formattedDateString) {
        return getFormattedDateTime(formattedDateString, "yyyy-MM-dd HH:mm:ss");
    }
    /**
     * Parse the string of formattedDateString to a zoned DateTime object
     * For using different pattern
     * @param formattedDateString
     * @return DateTime
     */
    public static DateTime getFormattedDateTime(String formattedDateString , String pattern) {
        // The input must match the pattern exactly, or parse throws. withZone changes only the
        // display zone, and the instant stays the same.
        return DateTime.parse(formattedDateString, DateTimeFormat.forPattern(pattern)
                .withLocale(Locale.ENGLISH))
                .withZone(DateTimeZone.getDefault());
    }

    public static String formattedDate(String formattedDateString) {
        DateTime dateTime = getFormattedDateTime(formattedDateString);
        DateTimeFormatter formatter;
        Locale currentLocale = Locale.getDefault();

        String dateFormatChi = "yyyy年MM月dd日 HH:mm";
        String dateFormatEn = "dd MMM yyyy HH:mm";

        // Only languages whose code contains "en" get the English pattern. Every other language,
        // Chinese or not, gets the Chinese pattern.
        if (currentLocale.getLanguage().contains("en")) {
            formatter = DateTimeFormat.forPattern(dateFormatEn).withLocale(currentLocale);
        } else {
            formatter = DateTimeFormat.forPattern(dateFormatChi).withLocale(currentLocale);
        }

        return formatter.print(dateTime);
    }

    /**
     * To parse the input date, and convert to output date pattern
     * @param dateTime date string matching inputDateFormat
     * @param inputDateFormat pattern of dateTime, e.g. "yyyy-MM-dd HH:mm:ss"
     * @param outputDateFormat pattern of the returned string
     * @return date string in outputDateFormat
     */
    public static String convertToFormat(String dateTime, String inputDateFormat, String outputDateFormat) {
        DateTime dt = getFormattedDateTime(dateTime, inputDateFormat);
        // The output always uses English month names, whatever the device locale.
        return dt.toString(DateTimeFormat.forPattern(outputDateFormat).withLocale(Locale.ENGLISH));
    }


    public static DateTime getDatetime(String dateTime) {
        // yyyy-MM-dd'T'HH:mm:ss.SSSZZ
        return DateTime.parse(dateTime, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").withLocale(Locale.ENGLISH)).withZone(DateTimeZone.getDefault());
    }
    /**
     * Number of days between two ISO date strings
     * @param startDate
     * @param endDate
     * @return
     */
    public static int getDateDiff(String startDate, String endDate) {
        // Each ISO string is turned into a device-zone date before counting. The time of day is
        // dropped, so late one night to early the next morning counts as 1. The result is negative
        // when the end comes before the start.
        DateTime fromDate = new DateTime(startDate);
        DateTime toDate = new DateTime(endDate);

        LocalDate from = fromDate.toLocalDate();
        LocalDate to = toDate.toLocalDate();

        return Days.daysBetween(from,to).getDays();
    }
}
