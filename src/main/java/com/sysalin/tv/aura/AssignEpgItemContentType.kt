/*
 * Adapts a per-item content-type function to the index-based form that lazy lists use.
 */
package com.sysalin.tv.aura

internal class AssignEpgItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
        override operator fun invoke(i: Int): Any? {
            return contentType(items.get(i))
        }
    }
