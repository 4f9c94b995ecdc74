/*
 * Collects the stored login row for each service id, skipping ids that have none.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal fun readSecureRows(secure: SecureLogin): Map<Int, JSONObject> = AuraServices.ids().toList().mapNotNull { id ->
    val row = secure.read(id)
    if (row == null) null else id to row
}.toMap()
