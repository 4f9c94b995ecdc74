/*
 * A function that ignores its argument and always returns null.
 */
package com.sysalin.tv.aura

object GuideGridItemsKeyNull : (Any) -> Any? by ({ null })
