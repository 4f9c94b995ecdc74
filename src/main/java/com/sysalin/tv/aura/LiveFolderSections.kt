/*
 * Buckets folder groups by section, then splits only the countries section by country, sorted
 * alphabetically.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.State
import java.text.Collator
import java.util.Locale

internal fun liveFolderSections(folderGroups: State<List<LiveFolderPolicy.Group>>): Map<String, Map<String, List<LiveFolderPolicy.Group>>> {
    val bySection = folderGroups.value.groupBy { FolderSections.section(it) }
    // PRIMARY strength compares base letters only, so accents and case are ignored when sorting
    // country names.
    val es = Collator.getInstance(Locale("es")).apply { strength = Collator.PRIMARY }
    // Every name in FolderSections.ORDER gets an entry, in that order, and sections outside ORDER
    // are dropped; a section with no groups maps to an empty map, not to an empty "" bucket.
    return FolderSections.ORDER.associateWith { name ->
        bySection[name].orEmpty()
            // Only the countries section is split by country; every other section uses a single "" bucket.
            .groupBy { if (name == "Países") it.country else "" }
            .let { byCountry ->
                if (name != "Países") byCountry else byCountry.entries
                    .sortedWith(compareBy(es) { LiveFolderPolicy.countryName(it.key, false) })
                    .associate { it.toPair() }
            }
    }
}
