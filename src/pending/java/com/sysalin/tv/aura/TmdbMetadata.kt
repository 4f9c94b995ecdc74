package com.sysalin.tv.aura

// Kept out of the build: the rest of TmdbMetadata stands in src/main/java/com/sysalin/tv/aura/TmdbMetadata.kt.
// availableForActor reads repo.discovery (TmdbDiscovery), which is still pending; it moves back
// into TmdbMetadata when TmdbDiscovery compiles.
object TmdbMetadata {
    /** Resolves an unambiguous TMDB person and returns the items of their filmography. */
    suspend fun availableForActor(repo: AuraRepository, actor: FilmPresentation.Actor): List<AuraCatalog.Item> {
        val personId = actor.id.takeIf { it > 0 } ?: repo.discovery.people(actor.name).singleOrNull {
            TmdbMetadata.normalized(it.name) == TmdbMetadata.normalized(actor.name)
        }?.id ?: return emptyList()
        return repo.discovery.actor(personId).items
    }
}
