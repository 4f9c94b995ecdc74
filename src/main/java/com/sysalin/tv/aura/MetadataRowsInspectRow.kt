/*
 * Zero-argument callback that passes its captured row to inspect every time it runs.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal class MetadataRowsInspectRow(
    private val inspect: (JSONObject) -> Unit,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() {
                        inspect(row)
                    }
}
