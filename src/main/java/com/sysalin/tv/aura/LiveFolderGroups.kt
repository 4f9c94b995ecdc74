/*
 * Turns the category list held in the Compose state into folder groups by passing the ids and the
 * names as two parallel lists, in the same order, to LiveFolderPolicy.groups.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal fun liveFolderGroups(categories: MutableState<List<AuraCatalog.Category>>): List<LiveFolderPolicy.Group> =
    LiveFolderPolicy.groups(categories.value.map { it.id }, categories.value.map { it.name })
