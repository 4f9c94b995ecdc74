/*
 * Holds the arguments for one store.save call, so the save can later be run with no arguments.
 */
package com.sysalin.tv.aura

internal class SmartSwitchSaveAction(
    private val store: SmartSwitchStore,
    private val source: AuraSession,
    private val item: AuraCatalog.Item,
    private val account: AuraSession,
    private val channel: AuraCatalog.Item,
) {
    operator fun invoke() {
        store.save(source, item, account, channel)
    }
}
