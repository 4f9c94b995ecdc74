/*
 * Groups a session with one catalog item and a list of channels.
 */
package com.sysalin.tv.aura

data class SmartTarget(
  val session: AuraSession,
  val item: AuraCatalog.Item,
  val channels: List<AuraCatalog.Item>,
)
