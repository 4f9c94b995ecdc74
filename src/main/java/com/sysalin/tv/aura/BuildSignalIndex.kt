package com.sysalin.tv.aura

// Builds the signal index from the rows, channel names and the shared event index.
internal suspend fun buildSignalIndex(
        signals: List<AuraCatalog.Item>,
        chNames: Map<String, String>,
        eventIndex: EventSearch.Index,
    ) = SignalIndex(signals, chNames, eventIndex)
