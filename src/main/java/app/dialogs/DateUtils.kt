package app.dialogs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * @param time timestamp
 * @param format **yyyy-MM-dd-HH-mm-ss** SimpleDateFormat string pattern.
 * @return Formated date string according to the given format.
 */
fun formatTime(time: Long, format: String): String {
    // Uses the default locale and time zone; an invalid pattern throws IllegalArgumentException.
    val sdf = SimpleDateFormat(format, Locale.getDefault())
    val date = Date(time)
    return sdf.format(date)
}
