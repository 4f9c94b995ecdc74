/*
 * Holds the library plus the details and play callbacks for a catalog item.
 */
package com.sysalin.tv.aura

class TitleMenuEnvironment(
    val library: AuraLibrary,
    val details: (AuraCatalog.Item) -> Unit,
    val play: (AuraCatalog.Item) -> Unit
)
