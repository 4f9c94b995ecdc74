/*
 * Click action with three ordered fallbacks: open the linked row if an opener exists, else open
 * the matched item, else inspect the row.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal class MetadataRowsOpenLinkedOrMatchOrInspect(
    private val openLinked: ((JSONObject) -> Unit)?,
    private val row: JSONObject,
    private val match: AuraCatalog.Item?,
    private val openItem: (AuraCatalog.Item) -> Unit,
    private val inspect: (JSONObject) -> Unit,
) : () -> Unit {
    override fun invoke() {
                    // Branch order sets priority, so when both openLinked and match are present,
                    // only openLinked runs.
                    when {
                        openLinked != null -> openLinked(row)
                        match != null -> openItem(match)
                        else -> inspect(row)
                    }
                }
}
