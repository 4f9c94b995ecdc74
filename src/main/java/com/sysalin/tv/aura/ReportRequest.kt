/*
 * Groups a session, an optional catalog item and diagnostic text.
 */
package com.sysalin.tv.aura

data class ReportRequest(
    val session: AuraSession,
    val item: AuraCatalog.Item?,
    val diagnostic: String,
)
