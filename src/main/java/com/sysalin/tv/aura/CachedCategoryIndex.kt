/*
 * Groups rows by category, keeping first-seen category order and each group's row order.
 */
package com.sysalin.tv.aura

internal suspend fun cachedCategoryIndex(rows: List<AuraCatalog.Item>): AuraRepository.CategoryIndex {
    val byCategory = LinkedHashMap<String, MutableList<AuraCatalog.Item>>()
    rows.forEach { row ->
        byCategory.getOrPut(row.category) { mutableListOf() } += row
    }
    // True for an empty list, since all() holds vacuously.
    val allCategorized = rows.all { it.category.isNotBlank() }
    return AuraRepository.CategoryIndex(rows, byCategory, allCategorized)
}
