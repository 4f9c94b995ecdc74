/*
 * Adapts a LazyListScope so each entry added through item or items is wrapped in BackItem, along
 * with its position in declaration order, the first FocusRequester and the focused callback. The
 * hidden deprecated overloads and both stickyHeader forms go straight to the delegate unwrapped
 * and take no index.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

class BackListScope(
    private val delegate: LazyListScope,
    private val first: FocusRequester,
    private val focused: (Int) -> Unit,
) : LazyListScope {
    // Running index over every item added through this scope.
    private var cursor = 0
    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        // The index is read into a local before the bump, so the content lambda keeps its own
        // value rather than the cursor's later one.
        val i = cursor++
        delegate.item(key, contentType) { BackItem(i, this@BackListScope.first, this@BackListScope.focused) { content() } }
    }
    override fun items(count: Int, key: ((Int) -> Any)?, contentType: (Int) -> Any?, itemContent: @Composable LazyItemScope.(Int) -> Unit) {
        // Each call reserves a block of count indices: after two single items, items(3) gives 2, 3
        // and 4 and leaves cursor at 5.
        val start = cursor
        cursor += count
        delegate.items(count, key, contentType) { index -> BackItem(start + index, this@BackListScope.first, this@BackListScope.focused) { itemContent(index) } }
    }
    @Deprecated(level = DeprecationLevel.HIDDEN, message = "Use the non deprecated overload")
    override fun item(key: Any?, content: @Composable LazyItemScope.() -> Unit) = delegate.item(key, content = content)
    @Deprecated(level = DeprecationLevel.HIDDEN, message = "Use the non deprecated overload")
    override fun items(count: Int, key: ((Int) -> Any)?, itemContent: @Composable LazyItemScope.(Int) -> Unit) = delegate.items(count, key, itemContent = itemContent)
    @Deprecated(level = DeprecationLevel.HIDDEN, message = "Please use the overload with indexing capabilities.", replaceWith = ReplaceWith("stickyHeader(key, contentType, { _ -> content() })"))
    override fun stickyHeader(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) = delegate.stickyHeader(key, contentType) { content() }
    override fun stickyHeader(key: Any?, contentType: Any?, content: @Composable LazyItemScope.(Int) -> Unit) = delegate.stickyHeader(key, contentType, content)
}
