/*
 * When invoked, calls choose with the first string of its row.
 */
package com.sysalin.tv.aura

private class ChoiceSheetRowAction(
    private val choose: (String) -> Unit,
    private val row: Pair<String, String>,
) : () -> Unit {
    override fun invoke() = choose(row.first)
}
