package com.sysalin.tv.aura

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun arenaTimestamp(value: String): Long = runCatching {
	// Strips fractional seconds so the strict pattern parses; failures return 0.
	val cleaned = value.replace(Regex("""\.[0-9]+Z$"""), "Z")
	SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
		timeZone = TimeZone.getTimeZone("UTC")
		isLenient = false
	}.parse(cleaned)?.time ?: 0L
}.getOrDefault(0L)
