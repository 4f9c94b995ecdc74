/*
 * Finds signal alternatives for the current item from hints, dropping matches the session's adult
 * access rejects.
 */
package com.sysalin.tv.aura

internal fun AuraRepository.signalAlternatives(
    index: SignalIndex,
    current: AuraCatalog.Item,
    hints: Map<String, String>,
): List<SignalIndex.Match> = index.find(current, hints)
    .filter { candidate -> AdultAccess.allowed(session, candidate.entry.item) }
