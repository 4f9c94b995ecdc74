package com.sysalin.tv.aura

/** A category label marking English titles: "EN | Drama", "English", "[ENG]", "USA", "UK". */
internal val englishCatalogLabel = Regex("(?i)(^|[^a-z])(en|eng|english|usa?|uk)([^a-z]|$)")

// Categories whose name matches the English label pattern sort first
class CatalogEnglishFirst : Comparator<AuraCatalog.Category> {
    override fun compare(first: AuraCatalog.Category, second: AuraCatalog.Category): Int {
        val secondEnglish = englishCatalogLabel.containsMatchIn(second.name)
        val firstEnglish = englishCatalogLabel.containsMatchIn(first.name)
        // Arguments are swapped: if only first matches, false.compareTo(true) gives -1, so first
        // sorts earlier.
        return (secondEnglish).compareTo(firstEnglish)
    }

}
