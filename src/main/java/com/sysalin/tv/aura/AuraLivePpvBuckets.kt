/*
 * Derives the available PPV folders from the current channel titles.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal fun MutableState<List<AuraCatalog.Item>>.auraLivePpvBuckets(): List<String> = PpvFolders.available(value.map { it.title })
