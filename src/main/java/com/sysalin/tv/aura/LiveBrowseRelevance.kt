package com.sysalin.tv.aura

/** Orders live channels for browsing: channels with a programme on now come first. */
internal object LiveBrowseRelevance {
    /** hints maps a channel id to the title on air at now (epoch seconds); the order is kept otherwise. */
    fun rank(items: List<AuraCatalog.Item>, hints: Map<String, String>, now: Long): List<AuraCatalog.Item> =
        items.sortedBy { hints[it.id].isNullOrBlank() }
}
