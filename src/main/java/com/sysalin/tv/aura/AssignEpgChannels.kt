/*
 * Pairs each guide channel id with a "name · origin" label, using the id when no name exists,
 * sorted by label.
 */
package com.sysalin.tv.aura

internal suspend fun assignEpgChannels(guide: XmlTvGuide) = guide.channels.map { (id, names) ->
val name = names.firstOrNull() ?: id
id to "$name · ${guide.origins[id].orEmpty()}"
}.sortedBy { it.second }
