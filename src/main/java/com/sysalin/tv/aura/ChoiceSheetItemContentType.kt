/*
 * Gives every row index a null content type, after indexing items so an out-of-range index still
 * throws.
 */
package com.sysalin.tv.aura

internal class ChoiceSheetItemContentType(
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index].let { null }
}
