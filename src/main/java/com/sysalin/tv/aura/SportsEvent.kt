/*
 * Holds one sports event's fields as strings and formats them for display: a score line or "vs",
 * and a start time turned from a UTC timestamp into local 12-hour time.
 */
package com.sysalin.tv.aura

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class SportsEvent(
    val id: String,
    val name: String,
    val league: String,
    val home: String,
    val away: String,
    val homeScore: String,
    val awayScore: String,
    val state: String,
    val status: String,
    val date: String,
    val image: String,
    val homeLogo: String = "",
    val awayLogo: String = "",
) {
    /**
     * Both scores must be non-blank and the state not "pre"; otherwise "vs".
     */
    fun score(): String =
        if (homeScore.isNotBlank() && awayScore.isNotBlank() && state != "pre") "$homeScore – $awayScore"
        else "vs"

    fun localTime(): String {
        return try {
            // Dates may or may not include seconds — accept both.
            val pattern = if (date.matches(Regex(".*T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")))
                "yyyy-MM-dd'T'HH:mm:ss'Z'" else "yyyy-MM-dd'T'HH:mm'Z'"
            val fmt = SimpleDateFormat(pattern, Locale.US)
            // The pattern's Z is a quoted literal, so UTC must be set explicitly.
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // Failed or null parses return an empty string instead of throwing.
            val d = fmt.parse(date) ?: return ""
            SimpleDateFormat("h:mm a", Locale.getDefault()).format(d)
        } catch (e: Throwable) { "" }
    }
}
