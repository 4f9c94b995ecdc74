/*
 * Joins the rows in order and keeps only the first item seen for each id.
 */
package com.sysalin.tv.aura

class MergedAvailableRows(
    private val rows: List<List<AuraCatalog.Item>>,
) {
    fun run(): List<AuraCatalog.Item> {
        return rows.flatten().distinctBy { it.id }
    }
}
