/*
 * Pairs a title and id with a poster that may be null.
 */
package com.sysalin.tv.aura

data class EnglishEdition(val title: String, val poster: String?, val id: String)
