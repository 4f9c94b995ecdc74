/*
 * Zero-argument action that hands its stored league to the choose callback.
 */
package com.sysalin.tv.aura

internal class ChooseLeagueAction(
    private val choose: (ArenaLeague) -> Unit,
    private val league: ArenaLeague,
) : () -> Unit {
    override fun invoke() {
        choose(league)
    }
}
