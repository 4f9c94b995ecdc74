/*
 * Click action that prefers the optional linked-row opener. It opens the matched catalog item only
 * when no opener was supplied.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal class MetadataRowsOpenLinkedOrItem(
    private val openLinked: ((JSONObject) -> Unit)?,
    private val row: JSONObject,
    private val openItem: (AuraCatalog.Item) -> Unit,
    private val match: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() {
                                    if (openLinked != null) {
                                        // openLinked is a private val, so the null check above
                                        // lets it be called directly.
                                        openLinked.invoke(row)
                                    } else {
                                        openItem(match)
                                    }
                                }
}
