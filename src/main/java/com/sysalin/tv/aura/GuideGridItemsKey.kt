/*
 * Maps a list index to its item, then to that item's key.
 */
package com.sysalin.tv.aura

class GuideGridItemsKey(
    private val key: (AuraCatalog.Item) -> Any,
    private val items: List<AuraCatalog.Item>,
) : (Int) -> Any by ({ key(items[it]) })
