package com.fenroro.connect.utils

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Dates as the server sends them ("yyyy-MM-dd HH:mm:ss" unless told otherwise) and as the screens
 * show them.
 */
object DateTimeUtil {
    private const val SERVICE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    /**
     * Null when the date is missing or does not match inFormat.
     */
    fun getServiceDateAsString(date: String?, inFormat: String, outFormat: String): String? {
        val parsed = getDateTime(date, inFormat) ?: return null
        // Output uses the device locale, so month and day names follow the user's language.
        return SimpleDateFormat(outFormat, Locale.getDefault()).format(parsed)
    }

    fun getServiceDateAsString(date: String?, outFormat: String): String? =
        getServiceDateAsString(date, SERVICE_DATE_FORMAT, outFormat)

    fun getTodayDate(format: String): String? = getDate(format, System.currentTimeMillis())

    fun getDate(format: String, timeMillis: Long): String? =
        SimpleDateFormat(format, Locale.getDefault()).format(Date(timeMillis))

    fun getDateTime(date: String?, format: String): Date? {
        // Null or empty input gives null without parsing.
        if (date.isNullOrEmpty()) return null
        return try {
            // English, so month and day names in the server's text parse whatever the device
            // language; non-lenient rejects dates such as February 30.
            SimpleDateFormat(format, Locale.ENGLISH).apply { isLenient = false }.parse(date)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * Whole days from the server date until now; a date that can't be read counts as long ago.
     */
    fun getDayDifference(date: String?): Long {
        val parsed = getDateTime(date, SERVICE_DATE_FORMAT) ?: return Long.MAX_VALUE
        // toDays truncates, so 47 hours give 1 day; a date in the future gives a negative count.
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - parsed.time)
    }

    /**
     * Orders two dates in the same format; one that can't be read sorts before any other.
     */
    fun compareDate(first: String?, second: String?, format: String): Int =
        compareValues(getDateTime(first, format), getDateTime(second, format))

    /** True when the pattern reads the whole value, e.g. "2025-3-5" as well as "2025-03-05" for yyyy-MM-dd. */
    fun isValidFormat(value: String?, format: String): Boolean {
        if (value.isNullOrEmpty()) return false
        // parse stops at the first unmatched character, so "2025-03-05x" ends at index 10 and is
        // rejected.
        val position = ParsePosition(0)
        return SimpleDateFormat(format, Locale.ENGLISH).apply { isLenient = false }
            .parse(value, position) != null && position.index == value.length
    }
}

fun String?.getServiceDateAsString(inFormat: String, outFormat: String): String? =
    DateTimeUtil.getServiceDateAsString(this, inFormat, outFormat)
