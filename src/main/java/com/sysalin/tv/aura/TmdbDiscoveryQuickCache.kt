/*
 * Access-ordered map that drops its least recently used entry once it holds more than 48 results.
 */
package com.sysalin.tv.aura

import java.util.LinkedHashMap

private class TmdbDiscoveryQuickCache :
    LinkedHashMap<String, TmdbDiscovery.QuickResult>(32, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TmdbDiscovery.QuickResult>?): Boolean =
        size > 48
}
