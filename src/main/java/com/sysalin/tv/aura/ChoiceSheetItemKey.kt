/*
 * Maps a row index to a key by calling key with the index and that row's pair.
 */
package com.sysalin.tv.aura

internal class ChoiceSheetItemKey(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
