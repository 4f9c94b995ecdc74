/*
 * Bundles catalog items with more and partial flags, both false by default, plus raw JSON rows.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

data class DiscoveryResult(val items: List<AuraCatalog.Item>, val more: Boolean = false, val partial: Boolean = false, val publicRows: List<JSONObject> = emptyList())
