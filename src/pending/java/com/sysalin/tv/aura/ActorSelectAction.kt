/*
 * Click action for one person in the search results: it makes them the chosen actor, empties the
 * results, then passes the nonce and action states to start with "actor" and 1.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ActorSelectAction(
    private val person: DiscoveryPerson,
    private val actor: MutableState<DiscoveryPerson?>,
    private val people: MutableState<List<DiscoveryPerson>>,
    private val nonce: MutableIntState,
    private val action: MutableState<Triple<String, Int, Int>>,
) : () -> Unit {
    override fun invoke() {
        actor.value = person
        // Clear the search results once an actor has been picked
        people.value = emptyList()
        start(nonce, action, "actor", 1)
    }
}
