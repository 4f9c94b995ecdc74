/*
 * Orders JSON rows by their "popularity" value, highest first, and treats a missing value as 0.0.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

private class TmdbDiscoveryActorComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        b.optDouble("popularity", 0.0).compareTo(a.optDouble("popularity", 0.0))
}
