package com.sysalin.tv.aura

import org.json.JSONObject

/** A public TMDB row as the shelves show it: its title and its poster at a TMDB size. */
object AuraPublic {
    fun title(row: JSONObject): String = row.optString("title").ifBlank { row.optString("name") }

    fun image(row: JSONObject, size: String): String =
        FilmPresentation.image(row.optString("poster_path")).replace("/w1280/", "/$size/")
}

/** A catalog match's second line in the public title sheet: year, rating and format. */
internal val AuraCatalog.Item.details: String
    get() = listOf(releaseDate.take(4), rating, extension.uppercase()).joinToString(" · ")

/** Drops the blank and "null" parts of a " · " line. */
internal fun cleanMeta(value: String): String =
    value.split(" · ").map(String::trim).filter { it.isNotEmpty() && it != "null" }.joinToString(" · ")
