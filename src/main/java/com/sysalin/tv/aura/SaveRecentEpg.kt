/*
 * Passes an item, its EPG rows and the manual string straight to the repository's archive save.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal fun AuraRepository.saveRecentEpg(item: AuraCatalog.Item, rows: List<JSONObject>, manual: String) =
    archive.save(item, rows, manual)
