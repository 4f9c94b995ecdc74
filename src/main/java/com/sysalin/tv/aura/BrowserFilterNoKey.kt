/*
 * Key function that returns null for every filter pair.
 */
package com.sysalin.tv.aura

object BrowserFilterNoKey : (Pair<String, String>) -> Void? {
    override fun invoke(item: Pair<String, String>): Void? = null
}
