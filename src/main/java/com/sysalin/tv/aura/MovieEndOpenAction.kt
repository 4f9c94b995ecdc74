/*
 * Binds one movie to an open callback as a no-argument click action.
 */
package com.sysalin.tv.aura

class MovieEndOpenAction(private val open: (AuraCatalog.Item) -> Unit, private val movie: AuraCatalog.Item) : () -> Unit {
    override fun invoke() { open(movie) }
}
