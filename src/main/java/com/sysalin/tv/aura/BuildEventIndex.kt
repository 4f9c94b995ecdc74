package com.sysalin.tv.aura

// Builds the event search index over the rows and channel names.
internal suspend fun buildEventIndex(rows: List<AuraCatalog.Item>, names: Map<String, String>) =
        EventSearch.Index(rows, names)
