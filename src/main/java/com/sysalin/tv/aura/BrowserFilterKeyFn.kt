/*
 * Turns a per-pair key function into an index-based key lookup over items.
 */
package com.sysalin.tv.aura

class BrowserFilterKeyFn(
    private val key: (Pair<String, String>) -> String,
    private val items: List<Pair<String, String>>,
) : (Int) -> String {

    override fun invoke(index: Int): String {
        return key(items[index])
    }

}
