/*
 * Pairs an image string with a headline; data-class equality compares both.
 */
package com.sysalin.tv.aura

data class SportsCover(val image: String, val headline: String)
