/*
 * Maps a list index to that item's key through the given key function.
 */
package com.sysalin.tv.aura

internal class AssignEpgItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
        override operator fun invoke(i: Int): Any? {
            return key(items.get(i))
        }
    }
