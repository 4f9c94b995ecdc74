/*
 * Holds one keyed photo URL with its article, author, license and source attribution.
 */
package com.sysalin.tv.aura

data class CountryPhoto(
    val key: String,
    val url: String,
    val article: String,
    val author: String,
    val license: String,
    val source: String,
    val licenseUrl: String,
)
