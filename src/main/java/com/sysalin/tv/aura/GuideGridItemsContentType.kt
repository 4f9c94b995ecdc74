/*
 * Maps a list index to its item, then to that item's content type.
 */
package com.sysalin.tv.aura

class GuideGridItemsContentType(
    private val contentType: (AuraCatalog.Item) -> Any?,
    private val items: List<AuraCatalog.Item>,
) : (Int) -> Any? by ({ contentType(items[it]) })
