/*
 * Holds one set of discovery filter choices; sorting defaults to "popular" and duration to "any".
 */
package com.sysalin.tv.aura

data class DiscoverFilters(val genre: String = "", val year: String = "", val duration: String = "any", val language: String = "", val rating: Int = 0, val sort: String = "popular")
