/*
 * Turns an article's publish Timestamp into display text and a display color. getTimeStamp picks a
 * format from the article's age and, when the scrippsDateFormat boolean resource is set, shows
 * recent items as relative "N mins ago" text. getTimeStampColor uses the same resource and age to
 * choose between red and gray. convertToLocalTime separately reinterprets a timestamp in a given
 * published zone, and formatTimeStamp is the formatter the other methods share.
 */
package com.calvabex.utils;

import android.content.Context;

import com.calvabex.mflib_common.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ArticleTimeStamp {

    private static String formatTimeStamp(Timestamp publishDate, String dateFormatString) {
        // Locale.US keeps day names, month names and the am/pm marker in English on any device;
        // the zone printed is the formatter's default, which is the device zone.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString, Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(publishDate);
        return sdf.format(cal.getTime());
    }

    public static Timestamp convertToLocalTime(Timestamp utcTimestamp, String publishedTimeZone) {

        // Any parse failure, such as zone text the pattern cannot read, returns the input
        // unchanged, so a non-null input always gives a non-null result.
        try {
            // remove the fractional seconds (".000000") so the string matches the parse format
            String timestampString = utcTimestamp.toString().
                    replaceFirst(Pattern.compile("\\.\\d+$").pattern(), "")
                    + " " +
                    publishedTimeZone;
            // Timestamp.toString ends in a fraction such as ".0"; once the regex strips it, a
            // value ending ":30.0" becomes ":30" followed by a space and the zone text, which the
            // ZZZ field must then parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            Date parsedDate = sdf.parse(timestampString);
            // The new Timestamp is built from whole milliseconds of the parsed Date, so the
            // fractional seconds removed above are not restored.
            return new Timestamp(parsedDate.getTime());
        } catch (Exception e) {
            return utcTimestamp;
        }
    }

    public static String getTimeStamp(Context context, Timestamp articleTime, boolean isArticle) {
        if (articleTime == null) return "";
        boolean showTimeStampAsAgo = context.getResources().getBoolean(R.bool.scrippsDateFormat);

        Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());
        // Age is counted in whole seconds, and minutes and hours come from integer division, so
        // 7,199 s gives 119 minutes and 1 hour; a publish time in the future gives a negative age.
        long diff = (now.getTime() - articleTime.getTime()) / 1000; //convert to seconds
        long minutes = diff / 60;
        long hours = minutes / 60;

        String strTimestamp = "";


        if (showTimeStampAsAgo) {
            // Under an hour, any age below 120 s, including a negative one, reads "1 min ago"; 150
            // s gives minutes 2 and "2 mins ago".
            if (minutes < 60) {
                // "10 mins ago"
                if (diff < 120) {
                    strTimestamp = "1 min ago";
                } else {
                    strTimestamp = String.valueOf(minutes) + " mins ago";
                }
            } else if (hours < 12) {
                // "hh:mm am/pm"
                strTimestamp = formatTimeStamp(articleTime, "h:mm a zzz");
                // Clearing isArticle here and in the branch below means only the relative "ago"
                // text is upper-cased, for example "2 MINS AGO".
                isArticle = false;
            } else {
                // "Tue, Jan 12"
                strTimestamp = formatTimeStamp(articleTime, "EEE, MMM dd");
                isArticle = false;
            }

            if (isArticle) {
                strTimestamp = strTimestamp.toUpperCase(Locale.US);
            }
        } else {
            String timeStampFormat;
            // Without relative mode, anything under 12 hours shows only clock time and zone; older
            // items show a full date with year for articles and a short date elsewhere.
            if (hours < 12) {
                timeStampFormat = "h:mm a zzz";
            } else {
                if (isArticle) {
                    timeStampFormat = "EEE MMM dd, yyyy h:mm a zzz";
                } else {
                    timeStampFormat = "EEE, MMM dd";
                }
            }

            strTimestamp = formatTimeStamp(articleTime, timeStampFormat);
        }

        return strTimestamp;
    }

    public static String getTimeStampColor(Context context, Timestamp articleTime) {
        String timeStampColor = "#808080"; //Default is gray

        boolean isScrippsApp = context.getResources().getBoolean(R.bool.scrippsDateFormat);

        //DO IT FOR SCRIPPS ONLY
        if (!isScrippsApp || articleTime == null) {
            return timeStampColor;
        }

        Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());
        long diff = (now.getTime() - articleTime.getTime()) / 1000; //convert to seconds
        long minutes = diff / 60;

        // The bound is inclusive, so an article exactly 30 minutes old is still red; a future
        // publish time gives negative minutes and is also red.
        if (minutes <= 30) { //red if less than 30 minutes
            timeStampColor = "#ff0000"; //set red color for articles < 30 minutes
        }
        return timeStampColor;
    }
}
